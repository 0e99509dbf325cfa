package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.downloads.DownloaderService;
import com.ixlevia.photostudiofd.R;

import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * DownloadServiceClient is a proxy class used to interact with the service responsible for download installed add-on packs.
 */
public class DownloadServiceClient extends DownloadTaskBase {

    public static String effectsDir = "Effects";
	public static String stickersDir = "Stickers";
	public static String framesDir = "Frames";
    public static String texturesDir = "Textures";
    public static String fontsDir = "Fonts";

    /**
     * Messenger object provided by service. Messenger used to send a replyToDownloadRequest messages.
     */
	Messenger serviceMessenger = null;

	/**
	 * Messenger object created by this class. Messenger used to recieve replyToDownloadRequest messages from service.
	 */
	Messenger replyMessenger = new Messenger(new ServiceReplyHandler(this));
	
	private ServiceConnection serviceConnection; 

    /**
     * Displays a download error Toast and broadcasts the error.
     * @param packId the pack id causes the error.
     * @param data the received error code.
     * @param extra additional error text.
     */
	void showDownloadError(int packId, int data, String extra) {
		boolean requestConnection;
        // The toast is skipped while the add-ons screen is running. The broadcast below is always
        // sent.
        if (!PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity")) {
			Context appContext = PSApplication.getInstance().getApplicationContext();
			ConnectivityManager cm = (ConnectivityManager) PSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			boolean connected = net != null && net.isConnectedOrConnecting();
			// An UnknownHostException or no active network selects the connection message.
			requestConnection = error instanceof UnknownHostException || !connected;
			String message;
			if (requestConnection) {
				message = appContext.getResources().getString(R.string.connection_error);
				message += "(" + data + ")";
			} else {
				message = appContext.getResources().getString(R.string.download_pack_error) + "(" + data + ")\n";
				message += appContext.getResources().getString(R.string.support_message);
			}
			Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
		}
		
		Context applicationContext = PSApplication.getInstance().getApplicationContext();
        Bundle data2 = new Bundle();
        // Key 4 marks an error, alongside 1 started, 2 progress and 3 finished, which the reply
        // handler sends.
        data2.putInt("INTERNAL_CODE_KEY", 4);
        data2.putInt("INTERNAL_CODE_PACK_ID", packId);
        data2.putInt("INTERNAL_CODE_DATA", data);
		data2.putString("INTERNAL_CODE_EXTRA", extra);
        Intent sendIntent = new Intent("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
        sendIntent.putExtras(data2);
        applicationContext.sendBroadcast(sendIntent);
	}

    /**
     * Send download request to the service.
     * @param packId add-on pack id
     */
	@SuppressLint("InlinedApi")
	final void sendDownloadRequest(int packId) {
        // Message code 3 carries the pack id in arg1.
        Message msg = Message.obtain(null, 3, packId, 0, null);

        try {
			// Any failure, including no messenger yet, is reported as error code 1000.
			serviceMessenger.send(msg);
		} catch (Exception e) {
			// Pass download error to the receiver.
            showDownloadError(packId, 1000, "Can't send download request");
		}
	}

	private static DownloadServiceClient instance;

    /**
     * Get static instance for the class.
     * @return the instance of DownloadServiceClient class.
     */
	public static DownloadServiceClient getInstance() {
		// Created lazily on first use.
		if (instance == null) {
            synchronized (DownloadServiceClient.class) {
				if (instance == null) {
					instance = new DownloadServiceClient();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDownloadComplete() {
	}

	@Override
	public Exception getError() {
		return error;
	}

    /**
     * Starts download operation for given pack id.
     * @param packId identifier of the add-on pack being downloaded.
     */
	public void startDownload(final int packId) {
		// On first use the service is started and bound. The request is sent from
		// onServiceConnected after the reply messenger is registered.
		if (serviceMessenger == null) {
            Context appContext = PSApplication.getInstance().getApplicationContext();
			serviceConnection = new ServiceConnection() {
                
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Get messenger from the service.
                    serviceMessenger = new Messenger(service);
                    try {
                        // First of all register this replyMessenger by sending a special message.
                        Message msg = Message.obtain(null, 1);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                        sendDownloadRequest(packId);
                    } catch (RemoteException e) {
                        // Service seems to be dead...
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                    // Reset serviceMessenger. Once the service is up again we'll create a new one.
                    serviceMessenger = null;
                }
            };

            // The same intent both starts and binds, so the service keeps running beyond the
            // binding.
            Intent startServiceIntent = new Intent(appContext, DownloaderService.class);

            // Explicitly start the service.
            appContext.startService(startServiceIntent);

            // Bind with the service.
            appContext.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			sendDownloadRequest(packId);
		}

        // One analytics event per started download, in a session opened and closed around it.
        if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
            AddOnPack pack = PackManager.getInstance().getPack(packId);

            FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");
            Hashtable<String, String> param = new Hashtable<String, String>();
            param.put("result", "started");
            param.put("name", pack.getName());
            FlurryAgent.logEvent("Add-Ons installs", param);
            FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
		}
	}

	@Override
	public String getUrl() {
		return url;
	}

    /**
     * Send cancel download message.
     */
	public void sendCancel() {
		if (serviceMessenger != null) {
            // Message code 2 asks the service to cancel. Nothing is sent while not connected.
            Message msg = Message.obtain(null, 2, 0, 0, null);
            try {
                serviceMessenger.send(msg);
            } catch (Exception ignored) {
            }
		}
	}
}
