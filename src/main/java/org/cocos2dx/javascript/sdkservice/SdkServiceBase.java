package org.cocos2dx.javascript.sdkservice;

/**
 * SDK服务基类
 */
public abstract class SdkServiceBase {

}
