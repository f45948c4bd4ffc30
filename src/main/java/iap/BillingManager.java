/*
 * Wraps a single Google Play Billing client and exposes asynchronous, request-id based operations:
 * product lookup, purchase launch, purchase completion, restore, country code and availability.
 * Each report goes to a BillingListener as JSON. Every operation goes through withConnectedClient,
 * which runs a ConnectionCallback at once when the client is ready. Otherwise it queues the
 * callback under stateLock until the setup listener drains the queue with a connection result.
 * Operations that query both "inapp" and "subs" share a collector that counts both answers before
 * reporting. Purchase updates from Play and from refreshes are turned into the same purchase map,
 * enriched with consumable flags kept in SharedPreferences.
 */
package iap;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Owns the Google Play Billing connection and translates its callbacks into listener events. */
final
class BillingManager
  implements PurchasesUpdatedListener {
  /**
   * Application context, so the long-lived client and preferences do not keep an Activity passed
   * to the constructor alive.
   */
  private final Context context;
  /**
   * Holds two string sets, consumable and non-consumable product ids, written by
   * rememberProductType and read by lookupConsumable.
   */
  private final SharedPreferences prefs;
  /**
   * Guards billingClient, setupInProgress and pendingRequests, which are read and changed from
   * caller threads and billing callbacks.
   */
  private final Object stateLock= new Object();
  /**
   * ConnectionCallback instances waiting for setup to finish; guarded by stateLock and emptied
   * when setup reports a result or on disconnect.
   */
  private final List pendingRequests= new ArrayList<>();
  /**
   * Shared by refreshUnfinishedPurchases, the collector that ends a refresh, the disconnect
   * listener and disconnect(), so any of them can release a running refresh.
   */
  private final RefreshGate refreshGate= new RefreshGate();
  /**
   * Created lazily by ensureClient and set back to null by disconnect(), so the next request
   * builds a fresh client.
   */
  private BillingClient billingClient;
  /**
   * True between a startConnection call on the client and its setup result or disconnect; it stops
   * a second startConnection while one is running.
   */
  private boolean setupInProgress;

  /**
   * Only stores state; no billing connection is opened until the first operation or an explicit
   * startConnection().
   */
  BillingManager(Context context, BillingListener callback) {
    this.context= context.getApplicationContext();
    this.callback= callback;
    prefs= this.context.getSharedPreferences("iap_product_types", Context.MODE_PRIVATE);
  }

  /**
   * Safe to call repeatedly: it returns early when the client is already ready or setup is
   * running, so queued requests are served by the one setup in flight.
   */
  void startConnection() {
    synchronized(stateLock) {
      ensureClient();

      if(
        billingClient.isReady()
          || setupInProgress
      ) {
        return;
      }

      setupInProgress= true;
      billingClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public
          void onBillingSetupFinished(BillingResult result) {
            List actions;

            // The queue is copied and cleared under the lock, then the callbacks run after the
            // lock is released, so no callback runs while stateLock is held.
            synchronized(stateLock) {
              setupInProgress= false;
              actions= new ArrayList<>(pendingRequests);
              pendingRequests.clear();
            }

            // A single setup result decides every queued request; for example three waiting
            // requests all get onFailure with the same BILLING_SETUP_FAILED error.
            if(
              isSuccess(result)
            ) {
              for(
                ConnectionCallback action : (
                  List<ConnectionCallback>
                ) actions
              ) {
                action.onConnected(
                  billingClient
                );
              }
            } else {
              PlayBillingParser.ErrorInfo error=
                createFailure(
                  "BILLING_SETUP_FAILED",
                  result,
                  null
                );

              for(
                ConnectionCallback action : (
                  List<ConnectionCallback>
                ) actions
              ) {
                action.onFailure(error);
              }
            }
          }

          @Override
          public
          void onBillingServiceDisconnected() {
            // Clearing the flag lets the next request call startConnection again; queued requests
            // are left in place and are served by that next setup result.
            synchronized(stateLock) {
              setupInProgress= false;
            }

            // A refresh that was waiting on query answers may never finish after a disconnect, so
            // the gate is opened here to let a later refresh start.
            refreshGate.reset();
          }
        }
      );
    }
  }

  /**
   * Reports a single "queryProductDetails" success once both type queries answer, or a failure
   * only when the connection cannot be made.
   */
  void queryProductDetails(
    String requestId,
    List productIds
  ) {
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          ProductDetailsCollector
            collector=
            new ProductDetailsCollector(
              requestId,
              productIds
            );

          // Every id is asked for under both types because the caller does not say which type each
          // id is; ids found under neither end up in notFoundIDs.
          queryDetails(
            client,
            productIds,
            "inapp",
            collector
          );

          queryDetails(
            client,
            productIds,
            "subs",
            collector
          );
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          callback.onOperationFailure(
            requestId,
            "queryProductDetails",
            error
          );
        }
      }
    );
  }

  /**
   * Success means only that Play showed the purchase screen; the purchase outcome arrives later
   * through onPurchasesUpdated.
   */
  void launchPurchaseFlow(
    String requestId,
    PlayBillingParser.PurchaseParam param,
    boolean isConsumable,
    Activity activity
  ) {
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          // The product is looked up again by id because launching the flow needs a fresh
          // ProductDetails object, not the JSON sent earlier.
          QueryProductDetailsParams
            .Product
            productParams=
            QueryProductDetailsParams
              .Product
              .newBuilder()
              .setProductId(param.productId)
              .setProductType(
                resolveProductType(
                  param.productType
                )
              )
              .build();

          client.queryProductDetailsAsync(
            QueryProductDetailsParams
              .newBuilder()
              .setProductList(
                Collections.singletonList(
                  productParams
                )
              )
              .build(),
            (result, queryResult) -> onProductsQueried(
              requestId,
              isConsumable,
              param,
              client,
              activity,
              result,
              queryResult
            )
          );
        }

        // Each exit reports under the method name "buyConsumable" or "buyNonConsumable", depending
        // on isConsumable.
        private
        void onProductsQueried(
          String requestId,
          boolean isConsumable,
          PlayBillingParser.PurchaseParam param,
          BillingClient client,
          Activity activity,
          BillingResult result,
          QueryProductDetailsResult queryResult
        ) {
          if(
            !isSuccess(result)
          ) {
            callback.onOperationFailure(
              requestId,
              "buy" + productTypeLabel(
                        isConsumable
                      ),
              createFailure(
                "QUERY_PRODUCT_FAILED",
                result,
                param.productId
              )
            );

            return;
          }

          ProductDetails product=
            findProductDetails(
              queryResult,
              param.productId
            );

          // A successful query that does not return the requested id, for example an inactive
          // product, ends here rather than at the flow launch.
          if(product == null) {
            callback.onOperationFailure(
              requestId,
              "buy" + productTypeLabel(
                        isConsumable
                      ),
              PlayBillingParser.createError(
                "PRODUCT_NOT_FOUND",
                "The requested product is not available in Google Play.",
                param.productId
              )
            );

            return;
          }

          // For one-time products a null token is allowed and the flow is launched without one;
          // only subscriptions require it.
          String offerToken=
            findOfferToken(
              product,
              param
            );

          // Checks the product type as the caller passed it; resolveProductType also treats names
          // ending in "Renewable" as subscriptions, but those skip this check.
          if(
            "subs".equals(
              param.productType
            ) && offerToken == null
          ) {
            callback.onOperationFailure(
              requestId,
              "buy" + productTypeLabel(
                        isConsumable
                      ),
              PlayBillingParser.createError(
                "MISSING_OFFER_TOKEN",
                "A subscription purchase requires an eligible offer token.",
                param.productId
              )
            );

            return;
          }

          BillingFlowParams
            .ProductDetailsParams
            .Builder
            productParams=
            BillingFlowParams
              .ProductDetailsParams
              .newBuilder()
              .setProductDetails(product);

          // Set only when a token was found, since findOfferToken returns null when there are zero
          // or several offers and none was given.
          if(offerToken != null) {
            productParams.setOfferToken(
              offerToken
            );
          }

          BillingFlowParams
            .Builder
            flowParams=
            BillingFlowParams
              .newBuilder()
              .setProductDetailsParamsList(
                Collections.singletonList(
                  productParams.build()
                )
              )
              .setObfuscatedProfileId(
                param.obfuscatedProfileId
              );

          // The account id is optional, while the profile id set above is always passed as given.
          if(
            param
              .applicationUserName != null
          ) {
            flowParams.setObfuscatedAccountId(
              param.applicationUserName
            );
          }

          // An old purchase token turns this into a subscription upgrade or downgrade; the
          // replacement mode is set only when its name is one toReplacementMode knows.
          if(
            param.oldPurchaseToken != null
          ) {
            BillingFlowParams
              .SubscriptionUpdateParams
              .Builder
              subscriptionParams=
              BillingFlowParams
                .SubscriptionUpdateParams
                .newBuilder()
                .setOldPurchaseToken(
                  param.oldPurchaseToken
                );

            // An unknown or missing mode gives null, which leaves the library's default
            // replacement behaviour in place.
            Integer replacementMode=
              toReplacementMode(
                param.replacementMode
              );

            if(
              replacementMode != null
            ) {
              subscriptionParams.setSubscriptionReplacementMode(
                replacementMode
              );
            }

            flowParams.setSubscriptionUpdateParams(
              subscriptionParams.build()
            );
          }

          // Called from whichever thread delivered the product details answer, using the Activity
          // captured by the request.
          BillingResult launchResult=
            client.launchBillingFlow(
              activity,
              flowParams.build()
            );

          if(
            !isSuccess(launchResult)
          ) {
            callback.onOperationFailure(
              requestId,
              "buy" + productTypeLabel(
                        isConsumable
                      ),
              createFailure(
                "LAUNCH_BILLING_FLOW_FAILED",
                launchResult,
                param.productId
              )
            );

            return;
          }

          // The consumable flag is recorded only after a successful launch, so later purchase maps
          // for this id can report isConsumable.
          rememberProductType(
            param.productId,
            isConsumable
          );

          // The payload is just true; the buy result is reported separately as a purchase update.
          callback.onOperationSuccess(
            requestId,
            "buy" + productTypeLabel(
                      isConsumable
                    ),
            new com.google.gson
              .JsonPrimitive(
                Boolean.TRUE
              )
          );
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          callback.onOperationFailure(
            requestId,
            "buy" + productTypeLabel(
                      isConsumable
                    ),
            error
          );
        }
      }
    );
  }

  /**
   * Consumables are consumed so they can be bought again, and other purchases are acknowledged;
   * both paths report through reportCompletion under "completePurchase".
   */
  void completePurchase(
    String requestId,
    PlayBillingParser.PurchaseDetails details
  ) {
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          // Only an explicit true isConsumable consumes; false or null falls back to
          // acknowledging.
          if(
            shouldConsume(
              details
            )
          ) {
            client.consumeAsync(
              ConsumeParams.newBuilder().setPurchaseToken(
                details.purchaseToken
              ).build(),
              (result, token) -> onConsumed(
                requestId,
                details,
                result,
                token
              )
            );
          } else {
            client.acknowledgePurchase(
              AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                details.purchaseToken
              ).build(),
              result -> onAcknowledged(
                requestId,
                details,
                result
              )
            );
          }
        }

        // The failure context uses the token from the request details, not the token returned by
        // consumeAsync.
        private
        void onConsumed(
          String requestId,
          PlayBillingParser.PurchaseDetails details,
          BillingResult result,
          String purchaseToken
        ) {
          reportCompletion(
            requestId,
            "completePurchase",
            result,
            details.purchaseToken
          );
        }

        private
        void onAcknowledged(
          String requestId,
          PlayBillingParser.PurchaseDetails details,
          BillingResult result
        ) {
          reportCompletion(
            requestId,
            "completePurchase",
            result,
            details.purchaseToken
          );
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          callback.onOperationFailure(
            requestId,
            "completePurchase",
            error
          );
        }
      }
    );
  }

  /**
   * Restored purchases are sent through onPurchaseUpdates before the success report, and nothing
   * is sent as updates when either query fails.
   */
  void restorePurchases(String requestId) {
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          RestorePurchasesCollector
            collector=
            new RestorePurchasesCollector(
              requestId
            );

          // Both queries feed one collector, which reports after the second answer whatever their
          // order.
          queryPurchases(
            client,
            "inapp",
            collector
          );

          queryPurchases(
            client,
            "subs",
            collector
          );
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          callback.onOperationFailure(
            requestId,
            "restorePurchases",
            error
          );
        }
      }
    );
  }

  /**
   * Replies with the two-letter country of the Play account through getBillingConfigAsync,
   * reported under "countryCode".
   */
  void getCountryCode(String requestId) {
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          client.getBillingConfigAsync(
            GetBillingConfigParams
              .newBuilder()
              .build(),
            (result, config) -> onBillingConfig(
              requestId,
              result,
              config
            )
          );
        }

        private
        void onBillingConfig(
          String requestId,
          BillingResult result,
          BillingConfig config
        ) {
          // A success code with a null config is still reported as a GET_BILLING_CONFIG_FAILED
          // failure.
          if(
            isSuccess(result)
              && config != null
          ) {
            callback.onOperationSuccess(
              requestId,
              "countryCode",
              new com.google.gson
                .JsonPrimitive(
                  config.getCountryCode()
                )
            );
          } else {
            callback.onOperationFailure(
              requestId,
              "countryCode",
              createFailure(
                "GET_BILLING_CONFIG_FAILED",
                result,
                null
              )
            );
          }
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          callback.onOperationFailure(
            requestId,
            "countryCode",
            error
          );
        }
      }
    );
  }

  /**
   * Never reports a failure: a connection that cannot be made is answered as a successful false.
   */
  void checkAvailability(String requestId) {
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          callback.onOperationSuccess(
            requestId,
            "isAvailable",
            new com.google.gson
              .JsonPrimitive(
                Boolean.valueOf(
                  client.isReady()
                )
              )
          );
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          // Setup failure is turned into false instead of an error, so callers only need to check
          // the boolean.
          callback.onOperationSuccess(
            requestId,
            "isAvailable",
            new com.google.gson
              .JsonPrimitive(
                Boolean.FALSE
              )
          );
        }
      }
    );
  }

  /**
   * Play calls this for purchases started by launchBillingFlow; the result is always a single
   * onPurchaseUpdates call carrying at least one entry.
   */
  @Override
  public
  void onPurchasesUpdated(BillingResult result, List purchases) {
    JsonArray updates=
      new JsonArray();

    PlayBillingParser.ErrorInfo error=
      null;

    // With no purchases, one placeholder entry carries the status; for example a user cancel (code
    // 1) gives status "canceled" with a PURCHASE_ERROR, and code 0 with an empty list gives
    // "purchased" with a null error.
    if(
      purchases == null
        || purchases.isEmpty()
    ) {
      // A null result is read as code 6, which toStatusFromCode turns into "error".
      updates.add(
        buildPurchaseError(
          toStatusFromCode(
            result == null
              ? 6
              : result.getResponseCode()
          ),
          isSuccess(result)
            ? error
            : createFailure(
                "PURCHASE_ERROR",
                result,
                null
              )
        )
      );
    } else {
      // The same error object is attached to every entry when the overall result failed, while
      // each purchase still gets its own status.
      if(
        !isSuccess(result)
      ) {
        error=
          createFailure(
            "PURCHASE_ERROR",
            result,
            null
          );
      }

      for(
        Purchase purchase : (
          List<Purchase>
        ) purchases
      ) {
        String status=
          mapPurchaseStatus(
            result,
            purchase
          );

        // One entry per product id in a purchase, so a purchase covering two products yields two
        // entries that share the same token.
        for(
          String productId : purchase.getProducts()
        ) {
          updates.add(
            buildPurchaseMap(
              purchase,
              productId,
              status,
              error
            )
          );
        }
      }
    }

    callback.onPurchaseUpdates(
      updates
    );
  }

  /**
   * Looks for purchases Play still holds that are not acknowledged and sends them as purchase
   * updates; a call made while a refresh runs is dropped, not queued.
   */
  void refreshUnfinishedPurchases() {
    // Only one refresh runs at a time. The gate is released on connection failure, after both
    // queries answer, on disconnect and in the setup listener's onBillingServiceDisconnected().
    if(
      !refreshGate.tryAcquire()
    ) {
      return;
    }

    // The gate is opened again either here on connection failure or by
    // UnfinishedPurchasesCollector once both queries have answered.
    withConnectedClient(
      new ConnectionCallback() {
        @Override
        public
        void onConnected(BillingClient client) {
          UnfinishedPurchasesCollector
            collector=
            new UnfinishedPurchasesCollector();

          queryUnfinishedPurchases(
            client,
            "inapp",
            collector
          );

          queryUnfinishedPurchases(
            client,
            "subs",
            collector
          );
        }

        @Override
        public
        void onFailure(
          PlayBillingParser.ErrorInfo error
        ) {
          // Without this reset a failed connection would leave the gate closed and block every
          // later refresh.
          refreshGate.reset();
          Log.w(
            logTag,
            "Unable to refresh unfinished Google Play purchases: "
              + error.message
          );
        }
      }
    );
  }

  /**
   * After this the next operation builds a new client through ensureClient and starts a new setup.
   */
  void disconnect() {
    BillingClient client;

    // The client is swapped out under the lock but endConnection() is called outside it. Queued requests are
    // dropped here without either of their callbacks running.
    synchronized(stateLock) {
      client= billingClient;
      billingClient= null;
      setupInProgress= false;
      pendingRequests.clear();
    }

    // A refresh whose answers may now never come is released so a later refresh can run.
    refreshGate.reset();
    if(
      client != null
    ) {
      client.endConnection();
    }
  }

  /**
   * Callers must hold stateLock; both callers do, so two threads cannot each build a client.
   */
  private
  void ensureClient() {
    if(
      billingClient != null
    ) {
      return;
    }

    // Pending purchases are enabled for one-time products and prepaid plans, so such purchases can
    // arrive in state 2 and map to "pending".
    billingClient=
      BillingClient
        .newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(
          PendingPurchasesParams
            .newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()
        )
        .enableAutoServiceReconnection()
        .build();
  }

  /**
   * The callback runs on the calling thread when the client is ready, or later on the thread that
   * delivers the setup result.
   */
  private
  void withConnectedClient(
    ConnectionCallback action
  ) {
    BillingClient client= null;

    // ensureClient and the isReady() check share one lock hold with the enqueue. So a request is either
    // run now or queued before any setup result can drain the queue.
    synchronized(stateLock) {
      ensureClient();

      if(
        billingClient.isReady()
      ) {
        client= billingClient;
      } else {
        pendingRequests.add(
          action
        );
      }
    }

    // startConnection only starts a setup when none is running and the client is not ready, so
    // this queued action waits for the current or new setup result.
    if(client != null) {
      action.onConnected(
        client
      );
    } else {
      startConnection();
    }
  }

  /**
   * Builds one product entry per id for a single type; each id is cast to String, so the list must
   * hold only strings.
   */
  private
  void queryDetails(
    BillingClient client,
    List productIds,
    String productType,
    ProductDetailsCollector collector
  ) {
    List params=
      new ArrayList<>();

    for(Object rawProductId : productIds) {
      String productId=
        (String) rawProductId;

      params.add(
        QueryProductDetailsParams
          .Product
          .newBuilder()
          .setProductId(productId)
          .setProductType(productType)
          .build()
      );
    }

    client.queryProductDetailsAsync(
      QueryProductDetailsParams
        .newBuilder()
        .setProductList(params)
        .build(),
      (result, queryResult) -> deliverProductDetails(
        collector,
        productType,
        result,
        queryResult
      )
    );
  }

  /**
   * Static so the lambda only passes the query answer through to the collector, which does the
   * counting and locking.
   */
  private static
  void deliverProductDetails(
    ProductDetailsCollector collector,
    String productType,
    BillingResult result,
    QueryProductDetailsResult queryResult
  ) {
    collector.handleResult(
      productType,
      result,
      queryResult
    );
  }

  /**
   * Gets the purchases Play holds for one product type and hands the answer to the restore
   * collector.
   */
  private
  void queryPurchases(
    BillingClient client,
    String productType,
    RestorePurchasesCollector collector
  ) {
    client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(
        productType
      ).build(),
      (result, purchases) -> deliverRestoredPurchases(
        collector,
        result,
        purchases
      )
    );
  }

  private static
  void deliverRestoredPurchases(
    RestorePurchasesCollector collector,
    BillingResult result,
    List purchases
  ) {
    collector.handleResult(
      result,
      purchases
    );
  }

  /**
   * Same query as queryPurchases, but the answer goes to the collector that filters out
   * acknowledged purchases.
   */
  private
  void queryUnfinishedPurchases(
    BillingClient client,
    String productType,
    UnfinishedPurchasesCollector collector
  ) {
    client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(
        productType
      ).build(),
      (result, purchases) -> deliverUnfinishedPurchases(
        collector,
        result,
        purchases
      )
    );
  }

  private static
  void deliverUnfinishedPurchases(
    UnfinishedPurchasesCollector collector,
    BillingResult result,
    List purchases
  ) {
    collector.handleResult(
      result,
      purchases
    );
  }

  /**
   * Shared by consume and acknowledge: a non-zero code reports COMPLETE_PURCHASE_FAILED with the
   * token as context, and success sends JSON null.
   */
  private
  void reportCompletion(
    String requestId,
    String method,
    BillingResult result,
    String purchaseToken
  ) {
    if(
      !isSuccess(result)
    ) {
      callback.onOperationFailure(
        requestId,
        method,
        createFailure(
          "COMPLETE_PURCHASE_FAILED",
          result,
          purchaseToken
        )
      );

      return;
    }

    callback.onOperationSuccess(
      requestId,
      method,
      JsonNull.INSTANCE
    );
  }

  /**
   * Builds the cross-platform purchase entry plus a platformSpecific object holding the raw Play
   * fields for one product of a purchase.
   */
  private
  JsonObject buildPurchaseMap(
    Purchase purchase,
    String productId,
    String status,
    PlayBillingParser.ErrorInfo error
  ) {
    JsonObject
      map=
      new JsonObject();

    // A purchase without an order id gets a JSON null purchaseID, while the platformSpecific
    // orderId below uses an empty string instead.
    if(
      purchase.getOrderId() == null
    ) {
      map.add(
        "purchaseID",
        JsonNull.INSTANCE
      );
    } else {
      map.addProperty(
        "purchaseID",
        purchase.getOrderId()
      );
    }

    map.addProperty(
      "productID",
      productId
    );

    JsonObject verification=
      new JsonObject();

    verification.addProperty(
      "localVerificationData",
      purchase.getOriginalJson()
    );

    verification.addProperty(
      "serverVerificationData",
      purchase.getPurchaseToken()
    );

    verification.addProperty(
      "source",
      "google_play"
    );

    map.add(
      "verificationData",
      verification
    );

    // Purchase time in epoch milliseconds, written as a decimal string; for example 1700000000000
    // becomes "1700000000000".
    map.addProperty(
      "transactionDate",
      Long.toString(
        purchase.getPurchaseTime()
      )
    );

    map.addProperty(
      "status",
      status
    );

    // Only purchased (state 1) and not yet acknowledged purchases still need completing.
    map.addProperty(
      "pendingCompletePurchase",
      purchase.getPurchaseState()
          == 1

          && !purchase.isAcknowledged()
    );

    // The error is written out as JSON null rather than being left off, so the key is present in
    // every entry.
    map.add(
      "error",
      error == null
        ? JsonNull.INSTANCE
        : error.toJson()
    );

    JsonObject
      platformSpecific=
      new JsonObject();

    platformSpecific.addProperty(
      "orderId",
      orEmpty(
        purchase.getOrderId()
      )
    );

    platformSpecific.addProperty(
      "packageName",
      orEmpty(
        purchase.getPackageName()
      )
    );

    platformSpecific.addProperty(
      "purchaseTime",
      purchase.getPurchaseTime()
    );

    platformSpecific.addProperty(
      "purchaseToken",
      purchase.getPurchaseToken()
    );

    platformSpecific.addProperty(
      "signature",
      orEmpty(
        purchase.getSignature()
      )
    );

    platformSpecific.addProperty(
      "originalJson",
      purchase.getOriginalJson()
    );

    platformSpecific.addProperty(
      "isAcknowledged",
      purchase.isAcknowledged()
    );

    platformSpecific.addProperty(
      "isAutoRenewing",
      purchase.isAutoRenewing()
    );

    platformSpecific.addProperty(
      "purchaseState",
      purchase.getPurchaseState()
    );

    // Null means the id was never recorded by rememberProductType on this device, so the flag is
    // written out as JSON null rather than guessed.
    Boolean isConsumable=
      lookupConsumable(
        productId
      );

    if(isConsumable == null) {
      platformSpecific.add(
        "isConsumable",
        JsonNull.INSTANCE
      );
    } else {
      platformSpecific.addProperty(
        "isConsumable",
        isConsumable
      );
    }

    platformSpecific.add(
      "products",
      toStringArray(
        purchase.getProducts()
      )
    );

    // Both account fields are null together when getAccountIdentifiers() is null, and "" individually
    // when only one is missing.
    if(
      purchase.getAccountIdentifiers() == null
    ) {
      platformSpecific.add(
        "appAccountToken",
        JsonNull.INSTANCE
      );

      platformSpecific.add(
        "obfuscatedProfileId",
        JsonNull.INSTANCE
      );
    } else {
      platformSpecific.addProperty(
        "appAccountToken",
        orEmpty(
          purchase
            .getAccountIdentifiers()
            .getObfuscatedAccountId()
        )
      );

      platformSpecific.addProperty(
        "obfuscatedProfileId",
        orEmpty(
          purchase
            .getAccountIdentifiers()
            .getObfuscatedProfileId()
        )
      );
    }

    map.add(
      "platformSpecific",
      platformSpecific
    );

    return map;
  }

  /**
   * Placeholder with the same top-level keys as buildPurchaseMap, except that it has no
   * platformSpecific object; used when Play returns no purchase to describe.
   */
  private
  JsonObject buildPurchaseError(
    String status,
    PlayBillingParser.ErrorInfo error
  ) {
    JsonObject
      map=
      new JsonObject();

    map.add(
      "purchaseID",
      JsonNull.INSTANCE
    );

    map.addProperty(
      "productID",
      ""
    );

    JsonObject verification=
      new JsonObject();

    verification.addProperty(
      "localVerificationData",
      ""
    );

    verification.addProperty(
      "serverVerificationData",
      ""
    );

    verification.addProperty(
      "source",
      "google_play"
    );

    map.add(
      "verificationData",
      verification
    );

    map.add(
      "transactionDate",
      JsonNull.INSTANCE
    );

    map.addProperty(
      "status",
      status
    );

    map.addProperty(
      "pendingCompletePurchase",
      false
    );

    map.add(
      "error",
      error == null
        ? JsonNull.INSTANCE
        : error.toJson()
    );

    return map;
  }

  /**
   * One entry per one-time offer, so a product with two purchase options gives two entries with
   * the same id but different offer tokens.
   */
  private
  JsonObject buildOneTimeDetails(
    ProductDetails product,
    String productType,
    ProductDetails
      .OneTimePurchaseOfferDetails offer
  ) {
    JsonObject
      map=
      buildProductMap(
        product,
        productType,
        offer.getFormattedPrice(),
        offer.getPriceAmountMicros(),
        offer.getPriceCurrencyCode()
      );

    JsonObject
      platformSpecific=
      map.getAsJsonObject(
        "platformSpecific"
      );

    platformSpecific.addProperty(
      "offerId",
      orEmpty(
        offer.getOfferId()
      )
    );

    platformSpecific.addProperty(
      "offerToken",
      orEmpty(
        offer.getOfferToken()
      )
    );

    platformSpecific.addProperty(
      "purchaseOptionId",
      orEmpty(
        offer.getPurchaseOptionId()
      )
    );

    platformSpecific.add(
      "offerTags",
      toStringArray(
        offer.getOfferTags()
      )
    );

    return map;
  }

  /**
   * One entry per subscription offer; the top-level price comes from the first pricing phase and
   * every phase is listed under pricingPhases.
   */
  private
  JsonObject buildSubscriptionDetails(
    ProductDetails product,
    ProductDetails
      .SubscriptionOfferDetails offer
  ) {
    // An offer with no phases gets an empty price, 0 micros and an empty currency, and so a
    // rawPrice of 0.
    ProductDetails
      .PricingPhase
      basePhase=
      offer
        .getPricingPhases()
        .getPricingPhaseList()
        .isEmpty()
        ? null
        : offer
            .getPricingPhases()
            .getPricingPhaseList()
            .get(0);

    JsonObject
      map=
      buildProductMap(
        product,
        "subs",
        basePhase == null
          ? ""
          : basePhase.getFormattedPrice(),
        basePhase == null
          ? 0L
          : basePhase.getPriceAmountMicros(),
        basePhase == null
          ? ""
          : basePhase.getPriceCurrencyCode()
      );

    JsonObject
      platformSpecific=
      map.getAsJsonObject(
        "platformSpecific"
      );

    platformSpecific.addProperty(
      "basePlanId",
      offer.getBasePlanId()
    );

    platformSpecific.addProperty(
      "offerId",
      orEmpty(
        offer.getOfferId()
      )
    );

    platformSpecific.addProperty(
      "offerToken",
      offer.getOfferToken()
    );

    platformSpecific.add(
      "offerTags",
      toStringArray(
        offer.getOfferTags()
      )
    );

    JsonArray
      phases=
      new JsonArray();

    for(
      ProductDetails
        .PricingPhase phase : offer
          .getPricingPhases()
          .getPricingPhaseList()
    ) {
      JsonObject
        phaseMap=
        new JsonObject();

      phaseMap.addProperty(
        "billingPeriod",
        phase.getBillingPeriod()
      );

      phaseMap.addProperty(
        "billingCycleCount",
        phase.getBillingCycleCount()
      );

      phaseMap.addProperty(
        "recurrenceMode",
        phase.getRecurrenceMode()
      );

      phaseMap.addProperty(
        "formattedPrice",
        phase.getFormattedPrice()
      );

      phaseMap.addProperty(
        "priceAmountMicros",
        phase.getPriceAmountMicros()
      );

      phaseMap.addProperty(
        "priceCurrencyCode",
        phase.getPriceCurrencyCode()
      );

      phases.add(
        phaseMap
      );
    }

    platformSpecific.add(
      "pricingPhases",
      phases
    );

    return map;
  }

  /**
   * Builds the shared product fields and creates the platformSpecific object that
   * buildOneTimeDetails and buildSubscriptionDetails then add to.
   */
  private
  JsonObject buildProductMap(
    ProductDetails product,
    String productType,
    String price,
    long priceAmountMicros,
    String currencyCode
  ) {
    JsonObject
      map=
      new JsonObject();

    map.addProperty(
      "id",
      product.getProductId()
    );

    map.addProperty(
      "productType",
      productTypeFor(
        productType
      )
    );

    map.addProperty(
      "title",
      product.getTitle()
    );

    map.addProperty(
      "description",
      product.getDescription()
    );

    map.addProperty(
      "price",
      price
    );

    // Play prices are in micros; for example 1990000 becomes 1.99.
    map.addProperty(
      "rawPrice",
      priceAmountMicros / 1000000d
    );

    map.addProperty(
      "currencyCode",
      currencyCode
    );

    map.addProperty(
      "currencySymbol",
      currencyCode
    );

    JsonObject
      platformSpecific=
      new JsonObject();

    platformSpecific.addProperty(
      "platform",
      "google_play"
    );

    platformSpecific.addProperty(
      "productType",
      productType
    );

    map.add(
      "platformSpecific",
      platformSpecific
    );

    return map;
  }

  /**
   * Moves the id into one of the two sets and out of the other, so an id is never stored as both
   * consumable and non-consumable.
   */
  private
  void rememberProductType(
    String productId,
    boolean isConsumable
  ) {
    // The sets are copied because Android does not allow changes to the instance returned by
    // getStringSet.
    Set
      consumableIds=
      new HashSet<>(
        prefs.getStringSet(
          "consumable_product_ids",
          Collections.emptySet()
        )
      );

    Set
      nonConsumableIds=
      new HashSet<>(
        prefs.getStringSet(
          "non_consumable_product_ids",
          Collections.emptySet()
        )
      );

    if(isConsumable) {
      consumableIds.add(
        productId
      );

      nonConsumableIds.remove(
        productId
      );
    } else {
      nonConsumableIds.add(
        productId
      );

      consumableIds.remove(
        productId
      );
    }

    // apply() writes in the background, so a lookupConsumable right after still reads the new
    // values from memory.
    prefs.edit()
         .putStringSet(
           "consumable_product_ids",
           consumableIds
         )
         .putStringSet(
           "non_consumable_product_ids",
           nonConsumableIds
         )
         .apply();
  }

  /**
   * Gives three answers, TRUE, FALSE or null when the id is in neither set; the consumable set is
   * checked first.
   */
  private
  Boolean lookupConsumable(
    String productId
  ) {
    Set
      consumableIds=
      prefs.getStringSet(
        "consumable_product_ids",
        Collections.emptySet()
      );

    if(
      consumableIds.contains(
        productId
      )
    ) {
      return Boolean.TRUE;
    }

    Set
      nonConsumableIds=
      prefs.getStringSet(
        "non_consumable_product_ids",
        Collections.emptySet()
      );

    return nonConsumableIds.contains(
              productId
            )
           ? Boolean.FALSE
           : null;
  }

  /**
   * For example "autoRenewable" or "subs" give "subs", and "nonConsumable" or "consumable" give
   * "inapp"; a null productType throws.
   */
  private
  String resolveProductType(
    String productType
  ) {
    return productType.endsWith(
             "Renewable"
           )

        || "subs".equals(
             productType
           )

           ? "subs"
           : "inapp";
  }

  /**
   * Package-visible and static, so the consume-or-acknowledge rule can be checked without a
   * client.
   */
  static
  boolean shouldConsume(
    PlayBillingParser
      .PurchaseDetails details
  ) {
    return Boolean.TRUE.equals(
      details.isConsumable
    );
  }

  /**
   * Returns the first details entry whose id matches exactly, or null when the answer or its list
   * is missing.
   */
  private
  ProductDetails findProductDetails(
    QueryProductDetailsResult queryResult,
    String productId
  ) {
    if(
      queryResult == null
        || queryResult.getProductDetailsList()
          == null
    ) {
      return null;
    }

    for(
      ProductDetails product : queryResult
        .getProductDetailsList()
    ) {
      if(
        productId.equals(
          product.getProductId()
        )
      ) {
        return product;
      }
    }

    return null;
  }

  /**
   * A token passed in by the caller always wins; otherwise one is picked only when it is the
   * product's one offer of the matching kind.
   */
  private
  String findOfferToken(
    ProductDetails product,
    PlayBillingParser.PurchaseParam param
  ) {
    if(
      param.offerToken != null
    ) {
      return param.offerToken;
    }

    if(
      "subs".equals(
        param.productType
      )
    ) {
      List offers=
        product.getSubscriptionOfferDetails();

      // With zero or several subscription offers no token is picked, because there is no single
      // clear offer to use.
      return offers != null
               && offers.size() == 1
             ? (
                 (
                   ProductDetails
                     .SubscriptionOfferDetails
                 ) offers.get(0)
               ).getOfferToken()
             : null;
    }

    List offers=
      product.getOneTimePurchaseOfferDetailsList();

    return offers != null
             && offers.size() == 1
           ? (
               (
                 ProductDetails
                   .OneTimePurchaseOfferDetails
               ) offers.get(0)
             ).getOfferToken()
           : null;
  }

  /**
   * Maps a replacement mode name to the integer given to setSubscriptionReplacementMode; unknown
   * names and null both give null, and 4 is never returned.
   */
  static
  Integer toReplacementMode(
    String mode
  ) {
    if(mode == null) {
      return null;
    }

    if(
      "WITH_TIME_PRORATION".equals(
        mode
      )
    ) {
      return 1;
    }

    if(
      "CHARGE_PRORATED_PRICE".equals(
        mode
      )
    ) {
      return 2;
    }

    if(
      "WITHOUT_PRORATION".equals(
        mode
      )
    ) {
      return 3;
    }

    if(
      "CHARGE_FULL_PRICE".equals(
        mode
      )
    ) {
      return 5;
    }

    if(
      "DEFERRED".equals(mode)
    ) {
      return 6;
    }

    return null;
  }

  /**
   * A null result is read as code 6, the same default used by onPurchasesUpdated, and so gives
   * "error".
   */
  private
  String mapPurchaseStatus(
    BillingResult result,
    Purchase purchase
  ) {
    return mapPurchaseState(
      result == null
        ? 6
        : result.getResponseCode(),
      purchase.getPurchaseState()
    );
  }

  /**
   * Code 1 gives "canceled", code 0 gives "purchased", and any other code, for example 7, gives
   * "error".
   */
  static
  String toStatusFromCode(
    int responseCode
  ) {
    return responseCode
             == 1
           ? "canceled"
           : responseCode
               == 0
               ? "purchased"
               : "error";
  }

  /**
   * The response code is checked first, so a canceled or failed result wins over any purchase
   * state; for example code 0 with state 2 gives "pending".
   */
  static
  String mapPurchaseState(
    int responseCode,
    int purchaseState
  ) {
    if(
      responseCode
        == 1
    ) {
      return "canceled";
    }

    if(
      responseCode
        != 0
    ) {
      return "error";
    }

    // Purchase state 2 is Play's pending state, which the client accepts because pending purchases
    // are enabled in ensureClient.
    if(
      purchaseState
        == 2
    ) {
      return "pending";
    }

    if(
      purchaseState
        == 1
    ) {
      return "purchased";
    }

    // Any other state, such as 0, gives "error", and UnfinishedPurchasesCollector attaches an
    // error for it.
    return "error";
  }

  /**
   * Gives only two labels: every non-"subs" type, consumables included, is reported as
   * "nonConsumable".
   */
  static
  String productTypeFor(
    String productType
  ) {
    return "subs".equals(
             productType
           )
        ? "autoRenewable"
        : "nonConsumable";
  }

  /**
   * Returns the requested ids with no matching entry, in first-seen order and without duplicates;
   * for example [a, b, a, c] with matched {b} gives [a, c].
   */
  static
  List excludeIds(
    List requestedIds,
    Set matchedIds
  ) {
    List result=
      new ArrayList<>();

    // The LinkedHashSet drops duplicate ids while keeping the order in which they were first
    // requested.
    Set seen=
      new LinkedHashSet<>(
        requestedIds
      );

    for(Object rawId : seen) {
      String id=
        (String) rawId;

      if(
        !matchedIds.contains(
          id
        )
      ) {
        result.add(
          id
        );
      }
    }

    return result;
  }

  private
  String orEmpty(String value) {
    return value == null
             ? ""
             : value;
  }

  private
  String productTypeLabel(
    boolean isConsumable
  ) {
    return isConsumable
             ? "Consumable"
             : "NonConsumable";
  }

  private
  JsonArray toStringArray(
    List values
  ) {
    JsonArray
      array=
      new JsonArray();

    if(values == null) {
      return array;
    }

    for(Object value : values) {
      array.add(
        (String) value
      );
    }

    return array;
  }

  /**
   * Always gives the error message from Play's debug message, or a fixed text when there is no
   * result; the debug context bundles the code, message and given context.
   */
  private
  PlayBillingParser.ErrorInfo createFailure(
    String code,
    BillingResult result,
    String context
  ) {
    String debugContext=
      context == null
        ? ""
        : context;

    // For example code 7, message "x" and context "sku1" give "responseCode=7, debugMessage=x,
    // context=sku1"; without a result only the context is kept.
    if(result != null) {
      debugContext=
        "responseCode="
          + result.getResponseCode()
          + ", debugMessage="
          + result.getDebugMessage()
            + (
                context == null
                  ? ""
                  : ", context="
                      + context
              );
    }

    return PlayBillingParser.createError(
      code,
      result == null
        ? "Google Play Billing returned no result."
        : result.getDebugMessage(),
      debugContext
    );
  }

  /**
   * A null result counts as failure, so callers need no separate null check.
   */
  private
  boolean isSuccess(BillingResult result) {
    return result != null
        && result.getResponseCode()
      == 0;
  }

  /** Gathers the inapp and subs product queries and reports once both have answered. */
  private final
  class ProductDetailsCollector {
    /**
     * Each collector is built for one request, fed by two async answers and reports once; it is
     * never reused.
     */
    private final String
      requestId;

    private final Set
      requestedIds;

    /**
     * Ids that produced at least one offer entry; a product with no offers counts as not found
     * even when Play returned it.
     */
    private final Set
      matchedIds=
      new HashSet<>();

    private final JsonArray
      details=
      new JsonArray();

    /**
     * Reaches 2 after the "inapp" and "subs" answers; the report fires exactly when it becomes 2.
     */
    private int
      completedQueries;

    /**
     * When both queries fail, the second error replaces the first.
     */
    private PlayBillingParser.ErrorInfo
      error;

    ProductDetailsCollector(
      String requestId,
      List requestedIds
    ) {
      this.requestId=
        requestId;

      this.requestedIds=
        new LinkedHashSet<
          >(
            requestedIds
          );
    }

    /**
     * Synchronized because the two query answers may arrive on different threads and both change
     * the counter and the shared arrays.
     */
    synchronized
    void handleResult(
      String productType,
      BillingResult result,
      QueryProductDetailsResult queryResult
    ) {
      if(
        !isSuccess(
          result
        )
      ) {
        // A failed type query still counts toward completion, so the other type's results are
        // still reported, with this error attached.
        error=
          createFailure(
            "QUERY_PRODUCT_FAILED",
            result,
            productType
          );
      } else if(
        queryResult != null
          && queryResult.getProductDetailsList()
            != null
      ) {
        for(
          ProductDetails product : queryResult.getProductDetailsList()
        ) {
          boolean
            hasOffer=
            false;

          if(
            "subs".equals(
              productType
            )
          ) {
            List offers=
              product.getSubscriptionOfferDetails();

            if(offers != null) {
              for(
                Object rawOffer : offers
              ) {
                ProductDetails
                  .SubscriptionOfferDetails offer=
                  (
                    ProductDetails
                      .SubscriptionOfferDetails
                  ) rawOffer;

                details.add(
                  buildSubscriptionDetails(
                    product,
                    offer
                  )
                );

                hasOffer=
                  true;
              }
            }
          } else {
            List offers=
              product.getOneTimePurchaseOfferDetailsList();

            if(offers != null) {
              for(
                Object rawOffer : offers
              ) {
                ProductDetails
                  .OneTimePurchaseOfferDetails offer=
                  (
                    ProductDetails
                      .OneTimePurchaseOfferDetails
                  ) rawOffer;

                details.add(
                  buildOneTimeDetails(
                    product,
                    productType,
                    offer
                  )
                );

                hasOffer=
                  true;
              }
            }
          }

          // Marked matched only when at least one offer produced an entry.
          if(hasOffer) {
            matchedIds.add(
              product.getProductId()
            );
          }
        }
      }

      // Counted on every path, success, failure or empty answer, so the report is never left
      // waiting on one branch.
      completedQueries++;

      if(
        completedQueries != 2
      ) {
        return;
      }

      JsonObject
        payload=
        new JsonObject();

      payload.add(
        "productDetails",
        details
      );

      // Ids are compared after both answers, so an id found under either type is left out of
      // notFoundIDs.
      JsonArray
        notFound=
        new JsonArray();

      for(
        Object id : excludeIds(
          new ArrayList<>(
            requestedIds
          ),
          matchedIds
        )
      ) {
        notFound.add(
          (String) id
        );
      }

      payload.add(
        "notFoundIDs",
        notFound
      );

      payload.add(
        "error",
        error == null
          ? JsonNull.INSTANCE
          : error.toJson()
      );

      // Reported as success even when a query failed; the failure is carried in the payload's
      // error field.
      callback.onOperationSuccess(
        requestId,
        "queryProductDetails",
        payload
      );
    }
  }

  /**
   * Gathers restored purchases from both type queries into one report, marking each entry's status
   * as "restored" with no error.
   */
  private final
  class RestorePurchasesCollector {
    private final String
      requestId;

    private final JsonArray
      restoredPurchases=
      new JsonArray();

    private int
      completedQueries;

    /**
     * Any failed query makes the whole restore fail, and purchases gathered from the other query
     * are then dropped.
     */
    private PlayBillingParser.ErrorInfo
      error;

    RestorePurchasesCollector(
      String requestId
    ) {
      this.requestId=
        requestId;
    }

    /**
     * Synchronized for the same reason as the product collector: the two answers may arrive on
     * different threads.
     */
    synchronized
    void handleResult(
      BillingResult result,
      List purchases
    ) {
      if(
        !isSuccess(result)
      ) {
        // Purchases are gathered only from successful answers; a null list from a successful query
        // adds nothing.
        error=
          createFailure(
            "RESTORE_TRANSACTIONS_FAILED",
            result,
            null
          );
      } else if(purchases != null) {
        for(
          Purchase purchase : (
            List<Purchase>
          ) purchases
        ) {
          for(
            String productId : purchase.getProducts()
          ) {
            restoredPurchases.add(
              buildPurchaseMap(
                purchase,
                productId,
                "restored",
                null
              )
            );
          }
        }
      }

      completedQueries++;
      if(
        completedQueries != 2
      ) {
        return;
      }

      // Checked only after both answers, so one failure decides the outcome whatever order the
      // answers came in.
      if(error != null) {
        callback.onOperationFailure(
          requestId,
          "restorePurchases",
          error
        );
      } else {
        // The restored purchases are sent before the success report, so the listener has them by
        // the time the request completes, even when the array is empty.
        callback.onPurchaseUpdates(
          restoredPurchases
        );

        callback.onOperationSuccess(
          requestId,
          "restorePurchases",
          JsonNull.INSTANCE
        );
      }
    }
  }

  /**
   * Gathers unacknowledged purchases from both type queries during a refresh; it reports no
   * request outcome and releases the refresh gate when done.
   */
  private final
  class UnfinishedPurchasesCollector {
    private final JsonArray
      pendingResults=
      new JsonArray();

    private int
      completedQueries;

    synchronized
    void handleResult(
      BillingResult result,
      List purchases
    ) {
      // Failures are only logged; a successful answer with a null list is skipped without a log
      // entry.
      if(
        !isSuccess(result)
          || purchases
            == null
      ) {
        if(
          !isSuccess(
            result
          )
        ) {
          Log.w(
            logTag,
            "Unable to refresh unfinished Google Play purchases: "
              + createFailure(
                "QUERY_PURCHASES_FAILED",
                result,
                null
              ).message
          );
        }
      } else {
        for(
          Purchase purchase : (
            List<Purchase>
          ) purchases
        ) {
          // Purchases for which isAcknowledged() is true are skipped; this is the same flag that clears
          // pendingCompletePurchase. Passing 0 as the response code leaves the purchase state
          // alone to pick the status.
          if(
            purchase.isAcknowledged()
          ) {
            continue;
          }

          String status=
            mapPurchaseState(
              0,
              purchase.getPurchaseState()
            );

          // Only an unknown purchase state gets an error attached; pending and purchased entries
          // carry none.
          PlayBillingParser
            .ErrorInfo error=
            "error".equals(
              status
            )
              ? PlayBillingParser.createError(
                  "PURCHASE_ERROR",
                  "Google Play returned a purchase in an unknown state.",
                  null
                )
              : null;

          for(
            String productId : purchase.getProducts()
          ) {
            pendingResults.add(
              buildPurchaseMap(
                purchase,
                productId,
                status,
                error
              )
            );
          }
        }
      }

      completedQueries++;
      if(
        completedQueries != 2
      ) {
        return;
      }

      // The gate is opened before reporting, so a refresh started from inside onPurchaseUpdates is
      // not dropped.
      refreshGate.reset();
      if(
        !pendingResults.isEmpty()
      ) {
        callback.onPurchaseUpdates(
          pendingResults
        );
      }
    }
  }

  /**
   * Receives every outcome; the method string names the operation, such as "queryProductDetails",
   * "buyConsumable" or "countryCode", and requestId echoes the caller's id.
   */
  interface BillingListener {
    void onOperationSuccess(
      String requestId,
      String method,
      com.google.gson.JsonElement payload
    );

    void onOperationFailure(
      String requestId,
      String method,
      PlayBillingParser.ErrorInfo error
    );

    void onPurchaseUpdates(
      JsonArray purchases
    );
  }

  /**
   * For each request passed to withConnectedClient, exactly one of these two methods runs, except
   * for requests still queued when disconnect() runs.
   */
  private
  interface ConnectionCallback {
    void onConnected(BillingClient client);

    void onFailure(
      PlayBillingParser.ErrorInfo error
    );
  }

  /** Lets only one refresh of unfinished purchases run at a time. */
  static final
  class RefreshGate {
    /**
     * True while a refresh runs; reset() may be called when it is already false, which has no
     * effect.
     */
    private boolean
      acquired;

    /**
     * Test-and-set in one synchronized step, so of two concurrent callers only one gets true.
     */
    synchronized
    boolean tryAcquire() {
      if(acquired) {
        return false;
      }

      acquired=
        true;

      return true;
    }

    /**
     * Unconditional release with no owner check, so any of the four releasing paths can open the
     * gate.
     */
    synchronized
    void reset() {
      acquired=
        false;
    }
  }

  private static final
  String
    logTag=
    "BillingManager";

  /**
   * Set once in the constructor and called from billing threads and caller threads alike, with no
   * thread switch.
   */
  private final BillingListener
    callback;
}
