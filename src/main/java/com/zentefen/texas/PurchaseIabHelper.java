/*
 * Wraps the in-app billing helper in a singleton that connects to Google Play, buys and consumes
 * items and queries SKU details, then reports each outcome back to the game. setup must run first.
 * Its callback sets isV3Enable and queries purchases left unconsumed, which gates buyItem and
 * release and chooses the format in generateIabPurchase. Results travel two ways:
 * PURCHASE_GOOGLE_IAB_RESULT messages on GameInstance's handler, and ProfileData notifications
 * posted on the GL thread. Those notifications carry "iapp_bill_consume " plus a JSON pair of
 * original-data and signature arrays, built from two shared arrays that are emptied only when a
 * whole consume batch succeeds. A saved purchase record marks a purchase as pending; buyItem
 * refuses to start another until a successful consume clears it.
 */
package com.zentefen.texas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelor.android.ongtrumpoker.R;
import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchase.ZenteFenPurchaseObserver;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenIabResult;
import com.zentefen.purchaseV3.ZenteFenInventory;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;
import com.zentefen.texas.Data.ProfileData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseIabHelper 
{
	/**
	 * Created once. The context passed to the first getInstance call is kept for the life of the
	 * process, and contexts passed to later calls are ignored.
	 */
	private static PurchaseIabHelper instance_ = null;
	
	/**
	 * Static and built in the constructor with cancelable off, so the "unfinished purchase" dialog
	 * in buyItem can only be closed with its button.
	 */
	private static AlertDialog.Builder alertDialogBuilder_;
	
	private static boolean isDebug = false;
	
	/**
	 * Set only inside the setup callback: false on failure and true on success. Until that
	 * callback runs, buyItem does nothing.
	 */
	private boolean isV3Enable = false;
	
	private ZenteFenIabHelper mHelper;
	private ZenteFenBillingService mBillingService;
	private PurchaseObserver mPurchaseObserver;	
    /**
     * This array and mOriginalArray run in parallel: index i of each belongs to the same purchase.
     * Both grow on every generatePurchaseArray call and are replaced only when a consume batch has
     * no failures.
     */
    private JSONArray mSignatureArray = new JSONArray();
    private JSONArray mOriginalArray = new JSONArray();
	private Context mContext;
	
	protected PurchaseIabHelper(Context context)
	{
		mContext = context;
		alertDialogBuilder_ = new AlertDialog.Builder(context);
		alertDialogBuilder_.setCancelable(false);
	}
	
	/**
	 * The first call creates the instance. Every later call returns the same object.
	 */
	public static PurchaseIabHelper getInstance(Context context)
	{
		if(instance_ == null)
		{
			instance_ = new PurchaseIabHelper(context);
		}
		return instance_;
	}
	
	public boolean getV3Enable()
	{
		return isV3Enable;
	}
	
	public ZenteFenIabHelper getIabHelper()
	{
		return mHelper;
	}
	/**
	 * the listener for the query of unconsumed purchases
	 */
	ZenteFenIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new ZenteFenIabHelper.QueryInventoryFinishedListener()
			{
				// Runs after the query started by checkOldPurchase and reports purchases that were
				// bought but never consumed.
				@Override
				public void onQueryInventoryFinished(ZenteFenIabResult result,ZenteFenInventory inventory)
				{
					// mHelper is null after release, so a callback that arrives after dispose is
					// dropped.
					if(mHelper == null)
					{
						return;
					}
					if(result.isFailure())
					{
						Log(3,"failed to query inventory");
					}
					else
					{
						// All leftover purchases are appended to the shared arrays and posted as
						// NotifyHaveOldPurchase. With two purchases the value is
						// "iapp_bill_consume [[o1,o2],[s1,s2]]", and the game can then pass the
						// tokens back to consumeItem.
						if(inventory.getAllPurchases().size() != 0)
						{
							List<ZenteFenPurchase> allPurchase=inventory.getAllPurchases();
						    final JSONArray jAllArray= generatePurchaseArray(allPurchase);
						    // ProfileData notifications are posted through runOnGLThread rather
						    // than from the billing callback's thread.
						    GameInstance.getSharedInstance().runOnGLThread(
				        		  new Runnable()
								  {
						        	  @Override
						        	  public void run()
								       	{
						        		  // jAllArray holds references to the shared arrays rather
						        		  // than copies, so toString reflects their contents when
						        		  // this Runnable runs.
						        		  ProfileData.postNotificationMessageWithValue("NotifyHaveOldPurchase", 
						        				  "iapp_bill_consume " + jAllArray.toString());
						        	    }
								   }
						    );
						}
						else
						{
							Log(3,"all consume");
						}
					}				
				}
			};
	/**
	 * the listener for the purchase
	 */
	ZenteFenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ZenteFenIabHelper.OnIabPurchaseFinishedListener()
																								 {
																									 // On failure, sends arg1 0 with a message string. On
																									 // success, saves a pending record, sends arg1 1 with
																									 // the purchase and posts NotifyPurchaseFinish.
																									 @Override
															                         public void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase)
															                         {
																						 Log(3,"Purchase finished: " + result + ", purchase: " + purchase);
															                             // if we were disposed of in the meantime, quit.
														                               if (mHelper == null)
														                               {
														                                   return;
														                               }
															                               
															                             if (result.isFailure())
															                             { 	
															                            	
															                            	// Each response code listed here maps to its own
															                            	// localized string, and codes 1 and -1005 share the
															                            	// cancel text. Any other code passes
															                            	// result.getMessage() through unchanged.
															                            	if(result.getResponse() == 4)
															                            	{
															                            		GameInstance.getSharedInstance().getHandler()
														                     		           		.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, mContext.getString(R.string.zentefen_purchase_google_item_unavailable))
														                     		           		.sendToTarget();
															                            	}
															                            	else if(result.getResponse() == 1)
															                            	{
	
															                            		GameInstance.getSharedInstance().getHandler()
																                     		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
																                     		           			0, 0, mContext.getString(R.string.zentefen_purchase_google_cancel))
																                     		           	.sendToTarget();
															                            	}
															                            	else if(result.getResponse() == 3)
															                            	{
															                            		GameInstance.getSharedInstance().getHandler()
														                     		           		.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
														                     		           				0, 0, mContext.getString(R.string.zentefen_purchase_google_unavailable))
														                     		           		.sendToTarget();
															                            	}
															                            	else if(result.getResponse() == 7)
															                            	{
															                            		GameInstance.getSharedInstance().getHandler()
														                     		           		.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
														                     		           				0, 0, mContext.getString(R.string.zentefen_purchase_has_unfinished))
														                     		           		.sendToTarget();
															                            	}
															                            	else if(result.getResponse() == -1005)
															                            	{
															                            		GameInstance.getSharedInstance().getHandler()
														                     		           		.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
														                     		           			0, 0, mContext.getString(R.string.zentefen_purchase_google_cancel))
														                     		           		.sendToTarget();
															                            	}
															                            	else
															                            	{
															                            		GameInstance.getSharedInstance().getHandler()
																                     		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
																                     		           			0, 0, result.getMessage())
																                     		           	.sendToTarget();																														
															                            	}
															                             }
															                             else
															                             {
															                            	// The purchase is saved as pending before anything
															                            	// is reported, so buyItem blocks new purchases until
															                            	// the consume listener clears it. With V3 enabled,
															                            	// the saved string is
															                            	// "signedData=<encoded>&signature=<encoded>".
															                            	GameInstance.getSharedInstance().savePurchaseData(
																                     		           	generateIabPurchase(purchase.getOriginalJson(), 
																                     		           			purchase.getSignature()));
															                            	// Appends this purchase to the shared arrays, so the
															                            	// payload also contains any earlier purchases that a
															                            	// successful consume batch has not yet cleared.
															                            	final JSONArray jAllArray = generatePurchaseArray(purchase);
															                            	// arg1 is 1 and obj is the ZenteFenPurchase on
															                            	// success. The failure branches send arg1 0 with a
															                            	// String message, and handlers tell them apart by
															                            	// arg1.
															                            	GameInstance.getSharedInstance().getHandler()
																                     		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
																                     		           			1, 0, purchase)
																                     		           	.sendToTarget();
															                            																																
															                            	GameInstance.getSharedInstance().runOnGLThread(
													                            					new Runnable()
													                             					{
													                            						@Override
													                            						public void run()
													                                                     {
													                            							// When the purchase version is 100,
													                            							// NotifyPurchaseFinish is skipped, but the handler
													                            							// message above has already been sent.
													                            							if(GameInstance.getPurchaseVersion() != 100)
													                             		                    {
													                                 		                        ProfileData.postNotificationMessageWithValue("NotifyPurchaseFinish", "iapp_bill_consume " + jAllArray.toString());
													                    		           	            }
													                                                     }
													                             					 });
															                            }
															                         }
																							} ;
	/**
	 * the listener for the consume
	 */
	ZenteFenIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ZenteFenIabHelper.OnConsumeMultiFinishedListener()
	 {
		 // purchases and results are parallel lists, and result i belongs to purchase i.
		 @Override
		 public void onConsumeMultiFinished(List<ZenteFenPurchase> purchases,
				 List<ZenteFenIabResult> results)
		 {
			if(mHelper == null)
			{
				return;
			}
			
			JSONArray jAllArray = new JSONArray();
			JSONArray originalArray = new JSONArray();
			JSONArray signatureArray = new JSONArray();
			for(int i = 0; i< purchases.size();i++)
			{
				ZenteFenIabResult result = results.get(i);
				final ZenteFenPurchase purchase = purchases.get(i);
				
				if(result.isSuccess())
				{
					// Clearing the saved record is what lets buyItem start a new purchase. Each
					// successful consume posts its own NotifyPurchaseSuccess.
					GameInstance.getSharedInstance().savePurchaseData(null);
																				
					GameInstance.getSharedInstance().runOnGLThread(
     			        			 new Runnable()
     		                         {
     							   @Override
     								public void run()
     								{
     									ProfileData.postNotificationMessage("NotifyPurchaseSuccess");
     								}
     		                	 }
     		            ); 
													
				}
				else
				{
					
					// Failed consumes go into fresh local arrays rather than the shared ones, so
					// NotifyPurchaseFailed reports only this batch, as [[originals],[signatures]].
					originalArray.put(purchase.getOriginalJson());
					signatureArray.put(purchase.getSignature());
				}
			}
			// Both arrays are filled together, so this amounts to "at least one consume failed".
			if(originalArray.length() > 0 && signatureArray.length() > 0)
			{
				jAllArray.put(originalArray);
				jAllArray.put(signatureArray);
				
				GameInstance.getSharedInstance().runOnGLThread(
     			        			 new Runnable()
     		                         {
     							   @Override
     								public void run()
     								{																																				
     								    ProfileData.postNotificationMessageWithValue("NotifyPurchaseFailed", "iapp_bill_consume " + 
     								    	jAllArray.toString());
     								}
     		                	 }
     		            ); 
				
			}
			else
			{
				// Every consume in the batch succeeded, so the shared arrays start empty for the
				// next payload. A batch with any failure leaves them untouched, and their
				// purchases reappear in later NotifyHaveOldPurchase or NotifyPurchaseFinish
				// payloads.
				mSignatureArray = new JSONArray();
				mOriginalArray = new JSONArray();
			}
		}
	 };
	
	/**
	 * this function is init and connect to the google play 
	 */
	
	public void setup()
	{
		try
		{	
			mHelper = new ZenteFenIabHelper(mContext,"");
			// Setup finishes asynchronously. Calls to buyItem before the callback runs return
			// silently because isV3Enable is still false.
			mHelper.startSetup(new ZenteFenIabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(ZenteFenIabResult result)
				{
					if(mHelper == null)
					{
						return;
					}
					if(!result.isSuccess())
					{
						isV3Enable = false;
					}
					else
					{
						Log(3,"Setup sucessed");
						// Each successful setup queries purchases left over from earlier sessions,
						// so leftovers are reported on every start until they are consumed.
						checkOldPurchase();
						isV3Enable = true;
					}
				}
			});
		}
		catch(IllegalStateException e)
		{
			// If startSetup throws, mHelper stays set but isV3Enable stays false, so purchases are
			// never launched.
			e.printStackTrace();
		}
	}
	
	private void checkOldPurchase()
	{
		try
		{
			if(mHelper != null)
			{
				// Every async helper call in this class is preceded by flagEndAsync, except the
				// SKU query in requestSku.
				mHelper.flagEndAsync();
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	public void buyItem(String productId, String payload)
	{
		try
		{
			// A saved pending purchase blocks new purchases and shows the unfinished-purchase
			// dialog instead. With no pending record and V3 not enabled, nothing happens and the
			// game gets no message.
			if(GameInstance.getSharedInstance().loadPurchaseData()==null)
			{
				
				if(isV3Enable)
				{
					mHelper.flagEndAsync();
					
					// mContext must be an Activity: the cast throws ClassCastException otherwise,
					// and that exception is not caught here.
					mHelper.launchPurchaseFlow((Activity)mContext,productId,53551106,
											 mPurchaseFinishedListener,payload);
				}
			}
			else
			{
				AlertDialog ad = alertDialogBuilder_.create();
				ad.setTitle(R.string.zentefen_purchase_message_title);
				ad.setMessage(mContext.getString(R.string.zentefen_purchase_has_unfinished));
				// Passing a null Message means the button only dismisses the dialog.
				ad.setButton(AlertDialog.BUTTON_NEGATIVE,mContext.getString(R.string.zentefen_game_dialog_confirm),(Message)null);
				ad.show();
			}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects a JSON array of [token, sku] pairs, such as [["t1","s1"],["t2","s2"]], which yields
	 * two "inapp" purchases with an empty original JSON and signature. An empty array consumes
	 * nothing. Malformed input throws JSONException before consumeAsync, so nothing at all is
	 * consumed.
	 */
	public void consumeItem(String purchaseString)
	{
		try
		{
			JSONArray jsonArray = new JSONArray(purchaseString);
			List<ZenteFenPurchase> allPurchaseList = new ArrayList<ZenteFenPurchase>();
			for(int i = 0; i< jsonArray.length();i++)
			{
				JSONArray jsonInnerArray = jsonArray.getJSONArray(i);
				ZenteFenPurchase purchase = new ZenteFenPurchase("inapp","","");
				purchase.setToken(jsonInnerArray.getString(0));
				purchase.setSku(jsonInnerArray.getString(1));
				allPurchaseList.add(purchase);
			}
			if(allPurchaseList.size() > 0)
			{
				if(mHelper != null)
				{
					mHelper.flagEndAsync();
					mHelper.consumeAsync(allPurchaseList, mConsumeMultiFinishedListener);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Consumes a single purchase through the same listener as the string overload.
	 */
	public void consumeItem(ZenteFenPurchase purchase)
	{
		try
		{
			List<ZenteFenPurchase> allPurchaseList = new ArrayList<ZenteFenPurchase>();
			allPurchaseList.add(purchase);
			if(mHelper != null)
			{
				mHelper.flagEndAsync();
				mHelper.consumeAsync(allPurchaseList, mConsumeMultiFinishedListener);
			}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts NotifySkuDetailFinish with one entry per requested SKU, in request order. Example: for
	 * ["a","b"] where only "a" has details, the value is
	 * [{"productId":"a","currency":…,"amountMicro":…,"price":…},null].
	 */
	public void requestSku(final List<String> skuList)
	{
		try
		{
			mHelper.queryInventoryAsync(true,skuList, new ZenteFenIabHelper.QueryInventoryFinishedListener()
			{

				@Override
				public void onQueryInventoryFinished(ZenteFenIabResult result,
						ZenteFenInventory inv)
				{
					if(mHelper == null)
					{
						return;
					}
					// On failure no notification is posted, so the game gets no reply to this
					// request.
					if(result.isFailure())
					{
						return;
					}
					JSONArray array = new JSONArray();
					for(int i=0;i < skuList.size();++i)
					{
						String skuId = skuList.get(i);
						ZenteFenSkuDetails info = inv.getSkuDetails(skuId);
		                JSONObject object = null;
		                if(info!=null)
		                {
		                	object = new JSONObject();
		                    try
		                    {
		                    	object.put("productId", info.getSku());
		                    	object.put("currency", info.getCurrency());
		                    	object.put("amountMicro", info.getAmountMicro());
		                    	object.put("price", info.getPrice());
		                    }
		                    catch (JSONException e)
		                    {
		                    	e.printStackTrace();
		                    }
		                }
		                array.put(object);
					}
					// The array gains one element per SKU, null or not, so this check fails only
					// when skuList is empty.
					if(array.length() > 0)
					{
						final JSONArray infos = array;
						GameInstance.getSharedInstance().runOnGLThread(
				        		  new Runnable()
								  {
						        	  @Override
						        	  public void run()
						        	    {
						        		  ProfileData.postNotificationMessageWithValue("NotifySkuDetailFinish", infos.toString());
						        	    }
								   }
				        );
					}
				}
				
			});
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	public void release()
	{
		// Disposes only when setup succeeded. Afterwards mHelper is null, so listener callbacks
		// still in flight return early.
		if(isV3Enable)
		{
			if (mHelper != null)
			{
				mHelper.dispose();
				mHelper = null;
			}
		}
	}
	
	
	
	/**
	 * Appends to the shared arrays and wraps them as [[originals],[signatures]]. The wrapper
	 * references those arrays rather than copying them.
	 */
	private JSONArray generatePurchaseArray(ZenteFenPurchase purchase)
	{	
		mOriginalArray.put(purchase.getOriginalJson());	
		mSignatureArray.put(purchase.getSignature());
		JSONArray totalArray=new JSONArray();
		totalArray.put(mOriginalArray);
		totalArray.put(mSignatureArray);
		return totalArray;
	}
	
	/**
	 * Same as the single-purchase overload, appending each purchase in list order.
	 */
	private JSONArray generatePurchaseArray(List<ZenteFenPurchase> allPurchase)
	{		
		for(int i=0;i<allPurchase.size();i++)
		{
			ZenteFenPurchase purchase=allPurchase.get(i);
			mOriginalArray.put(purchase.getOriginalJson());	
			mSignatureArray.put(purchase.getSignature());
		}
		JSONArray totalArray=new JSONArray();
		totalArray.put(mOriginalArray);
		totalArray.put(mSignatureArray);
		return totalArray;
	}
	
	/**
	 * With V3 enabled, returns "signedData=<enc>&signature=<enc>". Otherwise it reads
	 * orders[0].developerPayload and prefixes the text after its first 'G': for example, "xGabc"
	 * gives "abc?signedData=…&signature=…", and a payload with no 'G' is used whole. Returns null
	 * when there is no payload, the orders array is empty, or signedData fails to parse.
	 */
	public String generateIabPurchase(String signedData, String signature) 
	{
		String purchaseData = null;
		try 
		{
			if (!isV3Enable)
			{
				JSONObject jsonObject = new JSONObject(signedData);
			
				JSONArray jsonArray = jsonObject
					.optJSONArray("orders");
		
				if (jsonArray.length() > 0) 
				{
					JSONObject order = jsonArray
							.optJSONObject(0);
					if(order != null)
					{
						String developerPayload = order.optString(
							"developerPayload", null);
						if (null != developerPayload) 
						{
							String iabParams = developerPayload;
							// the parameters follow the first 'G' of the payload
							int index = developerPayload
								.indexOf('G');
							if (index >= 0) 
							{
								try 
								{
									// A 'G' at the very end gives an empty prefix: for example,
									// "abcG" gives "?signedData=…".
									iabParams = developerPayload
									.substring(1 + index);
								} 
								catch (IndexOutOfBoundsException e) 
								{
									// Do nothing here
								}
							}
				
							purchaseData = String.format(
								"%s?signedData=%s&signature=%s", iabParams,
								URLEncoder.encode(signedData),
								URLEncoder.encode(signature));
						}
					}
				}
			} 
			else 
			{
				purchaseData = String.format(
         			"signedData=%s&signature=%s", 
         			URLEncoder.encode(signedData),
         			URLEncoder.encode(signature));
			}
		} 
		catch (JSONException e) 
		{
		}
		
		return purchaseData;
	}

	
	/**
	 * Prints only when isDebug is true, under the tag "PurchaseIabHelper".
	 */
	private static void Log(int priority,String msg)
	{
		if(isDebug)
		{
			Log.println(priority, "PurchaseIabHelper", msg);
		}
	}
	

    /**
     * This class is an observer which handles in-app billing purchase events.
     */
    private final class PurchaseObserver extends ZenteFenPurchaseObserver
    {
		/**
		 * Observer for the older billing service. Only the signed-data state change and the
		 * purchase-request response do anything.
		 */
		public PurchaseObserver(Activity activity, Handler handler)
		{
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			
		}

		@Override
		public void onPurchaseStateChange(
				ZenteFenPurchaseConsts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload)
		{
			
		}

		@Override
		public void onPurchaseStateChange(String signedData,String signature)
        {
    		// Unlike the V3 path, the success message sent here carries the request string as obj
    		// rather than a ZenteFenPurchase, and it is saved as pending first.
    		String purchaseData = generateIabPurchase(signedData, signature);
    		GameInstance.getSharedInstance().savePurchaseData(purchaseData);
    		GameInstance.getSharedInstance().getHandler()
    		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, purchaseData)
    		           	.sendToTarget();
        }

        @Override
        public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,ZenteFenPurchaseConsts.ResponseCode responseCode)
        {
        	// RESULT_OK sends nothing here, because the success message comes from
        	// onPurchaseStateChange. Service-unavailable and billing-unavailable share one string.
        	switch(responseCode)
        	{
        	case RESULT_OK:
        		break;
        	case RESULT_USER_CANCELED:
        		GameInstance.getSharedInstance().getHandler()
        		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
        		           			0, 0, mContext.getString(R.string.zentefen_purchase_google_cancel))
        		           	.sendToTarget();
        		break;
        	case RESULT_SERVICE_UNAVAILABLE:
        	case RESULT_BILLING_UNAVAILABLE:
        		GameInstance.getSharedInstance().getHandler()
        		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
        		           			0, 0, mContext.getString(R.string.zentefen_purchase_google_unavailable))
        		           	.sendToTarget();
        		break;
        	case RESULT_ITEM_UNAVAILABLE:
        		GameInstance.getSharedInstance().getHandler()
        		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
        		           			0, 0, mContext.getString(R.string.zentefen_purchase_google_item_unavailable))
        		           	.sendToTarget();
        		break;
        	default:
        		// Any other response code is reported using its enum name as the message.
        		GameInstance.getSharedInstance().getHandler()
        		           	.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 
        		           			0, 0, responseCode.name())
        		           	.sendToTarget();
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,ZenteFenPurchaseConsts.ResponseCode responseCode)
        {
        
        }
    }
}
