/*
 * Declares an empty abstract class that has no fields or methods.
 */
package org.cocos2dx.javascript.sdkservice;

public abstract class SdkPlaceholderB {
}
