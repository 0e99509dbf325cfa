/*
 * Runs the add-on pack screen's install, uninstall and purchase flows for one activity and shows
 * the dialogs that go with them. A tap on a pack arrives through onZoomChanged or showPackDialog,
 * which either opens the store page, starts a download through installPack, or asks for
 * confirmation and starts an uninstall. Download callbacks and uninstall progress callbacks both
 * work on the shared field currentElement, so it must be assigned before a task starts. Changes to
 * item views are posted to the handler, and the registered PackDownloadListener is told of start,
 * progress, failure, purchase and removal.
 */
package com.ixlevia.photostudio.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.cliparts.utils.IconRenderer;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.DownloadServiceClient;
import com.ixlevia.photostudio.utils.PackDownloadCallback;
import com.ixlevia.photostudio.utils.PackDownloadTask;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.ProgressCallback;
import com.ixlevia.photostudio.visual.adapter.MiniaturesAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the ProgressCallback for uninstalls (onStart, onProgress, onFinish) and as the
 * OnZoomChangedListener that turns taps on pack items into actions.
 */
public class AddOnPurchaseController implements ProgressCallback, OnZoomChangedListener {
	private static final String TAG = AddOnPurchaseController.class.getSimpleName();
	/**
	 * Ids accepted by createDialog; DIALOG_CANCEL_DOWNLOAD is also requested by handleBackKey.
	 */
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 1;
	public static final int DIALOG_CANCEL_DOWNLOAD = 2;
	public static final int DIALOG_BUY_PRO = 3;
	public static final int DIALOG_POST_PURCHASE = 4;

	// объекта (текущий элемент) по которому был произведен клик
	AddOnItem currentElement;

	final Activity activity;
	/**
	 * Runs older-platform downloads and every uninstall; while hasPack() reports true,
	 * onZoomChanged starts nothing new.
	 */
	final PackDownloadTask downloadManager;

	/**
	 * Built in the constructor on the calling thread; every posted runnable that touches item
	 * views runs on that thread.
	 */
	final Handler handler;

	/**
	 * Listeners
	 */
	PackDownloadListener listener;
	/**
	 * One adapter is reused across dialogs; showPackDialog reloads it with the tapped pack's id
	 * before attaching it.
	 */
	MiniaturesAdapter previewAdapter;
	/**
	 * Created lazily while sticker files arrive, and stopped and dropped after a successful
	 * install.
	 */
	IconRenderer clipartList;
	private final InternalCodeReceiver errorReceiver = new InternalCodeReceiver(this, (byte) 0);
	/**
	 * Records whether errorReceiver is currently registered, so registration and removal each
	 * happen only once.
	 */
	private boolean errorReceiverRegistered;

	@SuppressWarnings("unchecked")
	public AddOnPurchaseController(final Activity activity) {
		this.activity = activity;
		handler = new Handler();
		downloadManager = new PackDownloadTask();
		// When downloads are disabled, the receiver and the lifecycle hooks are never set up.
		if (PSApplication.isDownloadEnabled()) {
			// Download errors are shown by the activity in front only: the receiver is registered
			// while the activity is resumed, and dropped with it.
			listenForErrors(true);
			// The callbacks fire for every activity in the application, so each hook compares
			// against this controller's own activity.
			activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityResumed(Activity a) {
					if (a == activity) {
						listenForErrors(true);
					}
				}

				public void onActivityPaused(Activity a) {
					if (a == activity) {
						listenForErrors(false);
					}
				}

				public void onActivityDestroyed(Activity a) {
					if (a == activity) {
						listenForErrors(false);
						// The application keeps its lifecycle callbacks, and this one refers to
						// the controller and the activity, so it removes itself once the activity
						// is destroyed.
						activity.getApplication().unregisterActivityLifecycleCallbacks(this);
					}
				}

				public void onActivityCreated(Activity a, Bundle state) {
				}

				public void onActivityStarted(Activity a) {
				}

				public void onActivityStopped(Activity a) {
				}

				public void onActivitySaveInstanceState(Activity a, Bundle state) {
				}
			});
		}

		previewAdapter = new MiniaturesAdapter();
	}

	/**
	 * Does nothing when the requested state already holds. This matters because unregisterReceiver
	 * throws for a receiver that is not registered, and a second registration would be redundant.
	 */
	private void listenForErrors(boolean listen) {
		if (listen != errorReceiverRegistered) {
			errorReceiverRegistered = listen;
			if (listen) {
				// Registering on the application context keeps the registration separate from the
				// activity's own context.
				PSApplication.getInstance().getApplicationContext().registerReceiver(errorReceiver,
						new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
			} else {
				PSApplication.getInstance().getApplicationContext().unregisterReceiver(errorReceiver);
			}
		}
	}

	/**
	 * Shows a fixed error text by resource id. Nothing is shown once the activity is finishing,
	 * because attaching a dialog to a closing window can fail.
	 */
	void showDownloadError(int messageId) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.add_ons_download_error).setIcon(null).setMessage(messageId).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Lets the caller of this activity know that pack state changed. It is called after an install
	 * result, after an uninstall, and after a cancel when the pack is unlocked.
	 */
	final void setOkResult() {
		activity.setResult(Activity.RESULT_OK, null);
	}
	
	// инсталяция пака
	 private void installPack(AddOnItem item) {
		 // From API level 9 the download is handed to the service client by pack id. No callbacks
		 // from this path reach this method, and currentElement is left unchanged.
		 if (android.os.Build.VERSION.SDK_INT >= 9) {
			 DownloadServiceClient.getInstance().startDownload(item.getPack().getId());
		 } else {
			 // The older path runs the download locally and reacts to its callbacks. Every item
			 // view change goes through handler.post.
			 PackDownloadCallback downloadListener = new PackDownloadCallback() {
				@Override
				public void onComplete() {
					if (!activity.isFinishing()) {
						if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
							FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");
							Map<String, String> flurryParams = new Hashtable<String, String>();
							flurryParams.put("result", "started");
							flurryParams.put("name", currentElement.getPack().getName()); 
							FlurryAgent.logEvent("Add-Ons installs", flurryParams);		
							FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
						}

						handler.post(new Runnable() {
							public void run() {
								currentElement.setDownloading(true);
								currentElement.invalidate();
								if (listener != null) {
									listener.onPackDownloadStarted(currentElement);
								}
							}
						});
					}
				}

				@Override
				public void onProgress(int percentage) {
					if (!activity.isFinishing()) {
						if (listener != null) {
							listener.onPackProgress(percentage, currentElement);
						}
						handler.post(new Runnable() {
							public void run() {
								currentElement.invalidate();
							}
						});
					}
				}

				@Override
				public void onPackFileDone(AddOnPack pack, int iconIndex) {
					if (PackManager.isStickerPack(pack.getId())) {
						if (clipartList == null)
							clipartList = new IconRenderer();
						ClipartItem ci = ClipartManager.getInstance().createClipart(pack, iconIndex);
						if (ci != null) {
							clipartList.enqueue(ci);
						}
					}
				}

				@Override
				public void onMessage(final String message) {
					if (!activity.isFinishing()) {
						if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
							FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");
							Map<String, String> flurryParams = new Hashtable<String, String>();
							flurryParams.put("result", "error");
							FlurryAgent.logEvent("Add-Ons installs", flurryParams);
							PSApplication.getAppInfo();
							FlurryAgent.onError("Error pack download ", message, " Pack name : "
									+ currentElement.getPack().getName() + " Stack: " + message);
							FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
						}

						handler.post(new Runnable() {
							public void run() {

								currentElement.setDownloading(false);
								currentElement.invalidate();
								if (!activity.isFinishing()) {
									boolean isNetworkUnavailable;
									boolean isConnected;

									ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
									isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
									// A failed host lookup is treated the same as having no
									// connection.
									isNetworkUnavailable = downloadManager.getError() instanceof UnknownHostException;
									
									int pid = currentElement.getPack().getId();
									int pver = currentElement.getPack().getVersion();
									final String url = downloadManager.getUrl();

									final String msg;
									// Example: when the device is connected and the stored error
									// is not UnknownHostException, the text is the pack error plus
									// the support note. When either condition fails, only the
									// connection error is shown. In both cases the raw message is
									// added in parentheses.
									if (isConnected && !isNetworkUnavailable) {
										msg = activity.getResources().getString(R.string.download_pack_error) + "(" + message + ")\n" + activity.getResources().getString(R.string.support_message);
									} else {
										msg = activity.getResources().getString(R.string.connection_error) + "(" + message + ")";
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle(R.string.add_ons_download_error).setIcon(null).setMessage(msg).setPositiveButton(activity.getResources().getString(R.string.support),

									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Sends the raw message, pack id, pack version and the
											// task's URL to support.
											PSApplication.getInstance().contactSupport(activity, message, pid, pver, url);
											dialog.cancel();
										}
									}).setNegativeButton(activity.getResources().getString(R.string.cancel),
									
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});

									AlertDialog alert = builder.create();
									alert.show();
								}
							}
						});

						// This call sits outside the posted runnable, so the listener may hear of
						// the failure before the dialog appears.
						if (listener != null) {
							listener.onPackDownloadFailed(currentElement);
						}
					}
				}

				@Override
				public void onResult(final boolean result) {
					if (!activity.isFinishing()) {
						if (result) {
							if (clipartList != null) {
								clipartList.stop();
								clipartList = null;
							}
							currentElement.getPack().setInstalled(true);
							
							if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
								FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");
								Map<String, String> flurryParams = new Hashtable<String, String>();
								flurryParams.put("result", "installed");
								FlurryAgent.logEvent("Add-Ons installs", flurryParams);
								FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
							}

							if (listener != null) {
								listener.onPackPurchased(currentElement);
							}
						} else {
							if (listener != null) {
								listener.onPackDownloadFailed(currentElement);
							}
						}

						PackManager.savePackInfo(currentElement.getPack());
						setOkResult();

						// The downloading flag is cleared in both cases, but the "loaded" dialog
						// is only shown on success.
						handler.post(new Runnable() {
							public void run() {
								currentElement.setDownloading(false);
								currentElement.invalidate();
								if (result) {
									if (!activity.isFinishing()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(null).setIcon(null).setTitle(currentElement.getPack().getName()).setMessage(PackManager.getLoadedMessage(currentElement.getPack().getId(), activity)).setPositiveButton(R.string.ok,

										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});

										AlertDialog alert = builder.create();
										alert.show();
									}
								}
							}
						});

					}
				}
			};

			// Must be assigned before start, because every callback above reads currentElement.
			currentElement = item;
			downloadManager.start(activity, item.getPack(), downloadListener);
		}
	}
	
	/**
	 * Opens the store page through a market: URI view intent.
	 */
	final void openProInMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.editor_pro"));
		activity.startActivity(intent);
	}
	
	 /**
	  * Builds a dialog for one of the DIALOG_ ids and returns null for any other id.
	  */
	 public Dialog createDialog(int id) {
			Dialog dialog = null;
			AlertDialog.Builder builder;
			switch (id) {
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				String url = activity.getResources().getString(R.string.help_url);
				// Placeholders are replaced with the default locale's parts in lower case.
				// Example: under a fr_CA locale, "%lang%/%region%" becomes "fr/ca".
				if (url.contains("%lang%") || url.contains("%region%")) {
					Locale locale = Locale.getDefault();
					url = url.replace("%lang%", locale.getLanguage().toLowerCase());
					url = url.replace("%region%", locale.getCountry().toLowerCase());
				}
				final Uri helpUrl = Uri.parse(url);
				builder = new AlertDialog.Builder(activity);
				// Not cancelable, so the user has to choose OK or the learn-more link.
				builder.setTitle(R.string.billing_not_supported_title).setIcon(android.R.drawable.stat_sys_warning).setMessage(R.string.billing_not_supported_message).setCancelable(false).setPositiveButton(android.R.string.ok,
						null).setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
														   helpUrl);
								activity.startActivity(intent);
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_CANCEL_DOWNLOAD:
				builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getResources().getString(R.string.alert_stop_downloads)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
									FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");
									Map<String, String> flurryParams = new Hashtable<String, String>();
									flurryParams.put("result", "aborted");
									FlurryAgent.logEvent("Add-Ons installs", flurryParams);
									FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
								}

								// Cancels both the local task and the service download, because
								// either one may be running.
								downloadManager.cancel();
								DownloadServiceClient.getInstance().sendCancel();
								dialog.cancel();
								// When the activity was opened with action 1 for a pack that is
								// now unlocked, the result is set to OK before finishing. In every
								// other case the activity finishes without that result.
								Intent intent = activity.getIntent();
								if (intent != null && intent.getExtras() != null) {
									int packId = intent.getExtras().getInt("packid");
									int action = intent.getExtras().getInt("action");
									if (action == 1) {
										AddOnPack currentPack = PackManager.getInstance().getPack(packId);
										if (currentPack != null && !currentPack.isLocked()) {
											setOkResult();
										}
									}
								}
								activity.finish();
							}
						}).setNegativeButton(activity.getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				dialog = builder.create();
				break;

			case DIALOG_BUY_PRO:
				builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.app_name_pro)).setIcon(null).setMessage(activity.getResources().getString(R.string.pro_version_appworld)).setPositiveButton(activity.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;

			case DIALOG_POST_PURCHASE:
				builder = new AlertDialog.Builder(activity);
				builder.setTitle(null).setIcon(null).setMessage(activity.getResources().getString(R.string.post_purchase_message)).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			}

			return dialog;
	}

	@Override
	public void onStart() {
		handler.post(new Runnable() {
			public void run() {
				currentElement.setUninstalling(true);
				currentElement.setProgress(0);
			}
		});
	}
	
	public void setListener(PackDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onZoomChanged(AddOnItem item) {
		if (item.getPack().getId() == 0) {
			// buy full version of program
			openProInMarket();
		} else if (!downloadManager.hasPack()) {
			if (!item.getPack().isInstalled()) {
				// start install
				installPack(item);
			} else if (item.getPack().isInstalled() && item.getPack().isLocked()) {
				openProInMarket();
			} 
		}
	}

	@Override
	public void onFinish() {
		CustomAddOnElementView.removeFromCache(currentElement.getPack().getId());
		currentElement.getPack().setInstalled(false);
		currentElement.getPack().setVersion(0);
		PackManager.savePackInfo(currentElement.getPack());

		if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
			FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");

			PSApplication.getAppInfo();
			FlurryAgent.logEvent("Uninstalled pack : " + currentElement.getPack().getName());
			FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
		}
		
		setOkResult();
		handler.post(new Runnable() {
			public void run() {
				currentElement.setUninstalling(false);
				currentElement.invalidate();
				if (true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(null).setIcon(null).setMessage(activity.getResources().getString(R.string.pack) + " " + currentElement.getPack().getName() + " " + activity.getResources().getString(R.string.removed)).setPositiveButton(R.string.ok,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					if (!activity.isFinishing()) {
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});

		downloadManager.reset();
		if (listener != null) {
			listener.onPackUninstalled(currentElement);
		}
	}

	@Override
	public void onProgress(final int percentage) {
		handler.post(new Runnable() {
			public void run() {
				currentElement.setProgress(percentage);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void showPackDialog(final AddOnItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (item.getPack().getId() == 0) {
			builder.setTitle(item.getPack().getName()).setIcon(null).setMessage(PackManager.getDescription(item.getPack().getId(), activity)).setPositiveButton(R.string.buy_now,

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openProInMarket();
				}
			}).setNegativeButton(R.string.later,

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		} else if (downloadManager.hasPack() || DownloadServiceClient.getInstance().hasPack()) {
			builder.setTitle(item.getPack().getName()).setIcon(null).setMessage(PackManager.getDescription(item.getPack().getId(), activity)).setPositiveButton(R.string.stop,

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
						FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");
						Map<String, String> flurryParams = new Hashtable<String, String>();
						flurryParams.put("result", "stopped");
						FlurryAgent.logEvent("Add-Ons installs", flurryParams);
						FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
					}

					downloadManager.cancel();
					DownloadServiceClient.getInstance().sendCancel();
				}
			}).setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		} else if (!item.getPack().isInstalled() && item.isDownloading()) {
			builder.setTitle(item.getPack().getName()).setIcon(null).setMessage(PackManager.getDescription(item.getPack().getId(), activity) + " " + activity.getResources().getString(R.string.download_and_try)).setPositiveButton(R.string.ok,

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		} else if (!item.getPack().isInstalled()) {

			builder.setTitle(item.getPack().getName()).setIcon(null).setMessage(PackManager.getDescription(item.getPack().getId(), activity) + " " + activity.getResources().getString(R.string.download_and_try)).setPositiveButton(R.string.download,

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					installPack(item);
				}
			}).setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		} else if (item.getPack().isInstalled()) {
			boolean hasFonts = false;
			View ll = null;
			// A preview strip is built only for active items whose id is not listed in
			// PackManager.fontIds. For example, an active pack with id 7 that is not in that list
			// gets the horizontal preview; if 7 were listed, it would get text only.
			if (item.isActive()) {
				int packId = item.getPack().getId();
				for (int index = 0; index < PackManager.fontIds.length; index++) {
					if (packId == PackManager.fontIds[index]) {
						hasFonts = true;
						break;
					}
				}

				if (!hasFonts) {
					LayoutInflater inflator = activity.getLayoutInflater();
					ll = inflator.inflate(R.layout.alert_dialog_list_view, null);
					HorizontalListView hv = (HorizontalListView) ll.findViewById(R.id.horizontal_list_view);
					previewAdapter.loadCategory(item.getPack().getId());
					hv.setListAdapter(previewAdapter);
				}
			}

			// Locked packs: an active pack with a preview gets the try-it text and OK, while any
			// other locked pack gets Buy now.
			if (item.getPack().isLocked()) {
				builder.setTitle(item.getPack().getName()).setIcon(null);
				if (item.isActive() && !hasFonts) {
					builder.setView(ll).setMessage(PackManager.getDescription(item.getPack().getId(), activity) + " " + activity.getResources().getString(R.string.open_photo_to_try_pack)).setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				} else {
					builder.setMessage(PackManager.getDescription(item.getPack().getId(), activity)).setPositiveButton(R.string.buy_now,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							openProInMarket();
						}
					});
				}

				// Uninstall is offered only for purchasable packs. It asks for a second
				// confirmation before anything is removed.
				if (PackManager.isPurchasable(item.getPack().getId())) {
					builder.setNegativeButton(R.string.uninstall,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(item.getPack().getName()).setMessage(activity.getResources().getString(R.string.uninstall_pack_message)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// currentElement is set first, because onStart,
											// onProgress and onFinish all read it.
											currentElement = item;
											// Passing this controller as the listener routes
											// uninstall progress into onStart, onProgress and
											// onFinish.
											downloadManager.startWithListener(activity.getBaseContext(), item.getPack(), AddOnPurchaseController.this);
										}
									}).setNegativeButton(activity.getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							builder.create().show();
						}
					});
				} else {
					builder.setNegativeButton(R.string.later,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				}

			} else {
				// Unlocked installed packs always get OK, with the preview and try-it text only
				// when the preview was built.
				builder.setTitle(item.getPack().getName()).setIcon(null).setPositiveButton(R.string.ok,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				if (item.isActive() && !hasFonts) {
					builder.setView(ll).setMessage(PackManager.getDescription(item.getPack().getId(), activity) + " " + activity.getResources().getString(R.string.open_photo_to_try_pack));
				} else {
					builder.setMessage(PackManager.getDescription(item.getPack().getId(), activity));
				}

				if (PackManager.isPurchasable(item.getPack().getId())) {
					builder.setNegativeButton(R.string.uninstall,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(item.getPack().getName()).setMessage(activity.getResources().getString(R.string.uninstall_pack_message)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											currentElement = item;
											downloadManager.startWithListener(activity.getBaseContext(), item.getPack(), AddOnPurchaseController.this);
										}
									}).setNegativeButton(activity.getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							builder.create().show();
						}
					});
				}
			}
		}

		AlertDialog alert = builder.create();
		alert.show();
	}	

	/**
	 * A download failed with a code that has no fixed text: the error is shown with a Support
	 * button that mails the code and the pack to support.
	 */
	void reportRequestError(final String errorCode, int vendorPackId, final int packId, final String description) {
		if (activity.isFinishing()) {
			return;
		}
		AddOnPack pack = PackManager.getInstance().getPack(packId);
		final int version = pack != null ? pack.getVersion() : 0;
		final String url = DownloadServiceClient.getInstance().getUrl();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.add_ons_download_error).setMessage(activity.getResources().getString(R.string.download_pack_error) + "(" + errorCode + ")\n" + activity.getResources().getString(R.string.support_message))
				.setPositiveButton(R.string.support, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PSApplication.getInstance().contactSupport(activity, errorCode + " " + description, packId, version, url);
						dialog.cancel();
					}
				}).setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	public boolean handleBackKey(int keyCode) {
		// Consumes Back only while a download runs on either path, and shows the cancel-download
		// dialog by id. Any other key, or Back while idle, returns false so the activity handles
		// it normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && (downloadManager.hasPack() || DownloadServiceClient.getInstance().hasPack())) {
			activity.showDialog(AddOnPurchaseController.DIALOG_CANCEL_DOWNLOAD);
			return true;
		}
		
		return false;
	}
}
