/*
 * Gives the page code of one named page access to the device, settings, audio, video, network
 * state and native on-screen controls, all reached through the current Activity held by the
 * NKBridge singleton. Audio players and the pending video Intent are kept in the bridge's
 * shared-object map under string keys. Toolbars and labels are NKUIControl entries registered
 * under integer ids in NKUIController, so an init call has to come before the show, style or
 * button calls for that id, because those calls do nothing for an unknown id. UI changes are
 * posted to the UI thread. Most control methods block the caller until the posted work ends,
 * either through the lock, condition and syncFlag trio or through runInUIThreadAndLock. Script
 * callbacks are delivered by loading a "javascript:" URL into the target page's WebView.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class NKAction {

	/**
	 * Returned unchanged by NKGetLibraryVersion.
	 */
	static final String LIBRARY_VERSION = "1.0b"; 
	
    // Page in which actions is performed
	public String pageName; 
		
    /* Lock logic for executing a block in UI thread synchronously */
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Paired with lock: each posted UI runnable signals it in its finally block, and the calling
	 * thread awaits it until syncFlag turns true.
	 */
	private Condition condition = lock.newCondition();
	
    /**
     * One flag per instance, shared by every lock-based method. It is reset to false before a
     * runnable is posted and set to true when that runnable ends, so a caller that gets the lock
     * after the work has finished sees true and does not wait.
     */
    private boolean syncFlag = false;	
    
	/**
	 * The stored page name decides which page's view controller receives new controls and script
	 * callbacks.
	 */
	public NKAction(String pageName_)
	{
		pageName = pageName_;
	}
    
    public String NKGetLibraryVersion() {
    	return LIBRARY_VERSION;
    } 
	
	/**
	 * Static, so every NKAction instance draws from one counter that starts at 0.
	 */
	private static int currentID = 0;

	/**
	 * Post-increment hands out the value before bumping it: the first call returns 0, then 1, then
	 * 2.
	 */
	public int NKGetNextFreeID() {		
		return currentID++;
	}
	
    /**
     * Built and shown on the calling thread, unlike the tab-bar methods, which post their work.
     * Cancelable, so the back key also closes it.
     */
    public void NKAlert(final String title, final String message) {
    	
    	new AlertDialog.Builder(NKBridge.Instance().getSavedActivity())
    	.setMessage(message)
    	.setTitle(title)
    	.setCancelable(true)
    	.setNeutralButton(android.R.string.ok,
    			new DialogInterface.OnClickListener() {
    		// Left empty because an AlertDialog closes itself after any button click, so nothing
    		// else has to happen on OK.
    		public void onClick(DialogInterface dialog, int whichButton){}
    	})
    	.show();  	
    	
    } 
    
    /**
     * Posted to the UI thread and not awaited, so the tab bar may still exist when this returns.
     */
    public void NKDestroyTabBar() {
    	
    	NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
	        	NKTabBarController.Instance().RemoveTabBar();

			}
    		
    	});

    } 
    
    public void NKLog(String msg) {
    	
    	// Logged at info level under the fixed tag "DEBUG: ".
    	Log.i("DEBUG: ", msg);

    }
    
    /**
     * Read directly on the calling thread, not posted, so it reflects only tab changes that posted
     * runnables have already applied.
     */
    public int NKTabBarGetSelectedTab() {
    	
    	return NKTabBarController.Instance().getSelectedTab();
    }

    /**
     * Asynchronous: the tab is added later on the UI thread, so a selection made right after this
     * call may run before the tab exists.
     */
    public void NKAddTabBarItem(final String page, final String title, final String imageName) {
    	
    	NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				NKTabBarController.Instance().AddTab(page, title, imageName);				
			}
    		
    	});
    }

    public void ShowTabBarController() {
    	
    	NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				NKTabBarController.Instance().ShowTabBar();				
			}
    		
    	});
    }
    
    
    /**
     * Passes this instance's page along with the callback, so the tab controller can run the
     * callback in that page's WebView.
     */
    public void NKTabBarSetOnTapCallback(final String callback) {
    	
    	NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				String page = pageName;
				NKTabBarController.Instance().setOnTapCallback(callback, page);
				
			}
    		
    	});
    }
    
    /**
     * Posted and not awaited, like the other tab-bar calls.
     */
    public void NKTabBarSelectTabAtIndex(final int index){

    	NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				NKTabBarController.Instance().SelectTabAtIndex(index);
			}
    		
    	});
  	 	
    }
    
    
    public void NKAppVibrate() {
    	// Vibrates for 300 ms.
    	Vibrator v = (Vibrator) NKBridge.Instance().getSavedActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(300);
    }
    
    public String NKAppGetOSVerion() {
    	// The user-visible release string of the running Android build.
    	return Build.VERSION.RELEASE;
    }
    
    public String NKGetDeviceType() {
    	// The device model string from the build properties.
    	return Build.MODEL;
    }
    
    public String NKGetUniqueIdentifier() {
    	
    	// Reads ANDROID_ID from Settings.Secure through the saved activity's content resolver.
    	String android_id = Settings.Secure.getString(NKBridge.Instance().getSavedActivity().getContentResolver(), 
                Settings.Secure.ANDROID_ID); 
    	
    	return android_id;

    }
    
    
    public String NKSettingsGetValueForKey(String key) {
    	
        // getPreferences is scoped to the saved activity's class, so the value is found only if it
        // was stored through the same activity class. Returns null when the key was never set.
        SharedPreferences settings = NKBridge.Instance().getSavedActivity().getPreferences(Context.MODE_PRIVATE);
        return settings.getString(key, null);
        
    }
    
    public String NKNextFreeID() {
    	
    	// Delegates to the bridge's own string id source, which is separate from the int counter
    	// behind NKGetNextFreeID.
    	return NKBridge.Instance().nextFreeID();
    	
    }


    /**
     * The argument order is value first, then key.
     */
    public void NKSettingsSetValueForKey(String value, String key) {
    	
        SharedPreferences settings = NKBridge.Instance().getSavedActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously; its boolean success result is ignored.
        editor.commit();
    }
    
    /**
     * Returns true only when the asset was opened and prepared. An IOException, for example a
     * missing asset, gives false, while any other exception propagates to the caller.
     */
    public boolean NKAudioPlayerLoadFile(String fileName, String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	 
    	MediaPlayer player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	// Reusing the player under ID: reset returns it to the idle state, the only state in which
    	// setDataSource is accepted.
    	if(player != null)
    		player.reset();
    	else {
    		player = new MediaPlayer();
    		// Registered before loading, so even a failed load leaves a player under ID that the
    		// other audio calls can reach.
    		b.setSharedObjectForKey(player, ID);
    	}
    	
        boolean result = false;
        
        try {
        	
        	// Makes the hardware volume keys control the music stream while this activity has
        	// focus.
        	b.getSavedActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        	
			AssetManager assets = b.getSavedActivity().getAssets();
			// openFd works only for assets stored uncompressed in the package; a compressed asset
			// makes it throw an IOException, so this method returns false.
			AssetFileDescriptor descriptor = assets.openFd(fileName);
			// The asset is a slice of the package file, so the start offset and length are needed
			// to play just that slice.
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			// Synchronous prepare: once it returns, NKAudioPlayerPlay can start playback at once.
			player.prepare();
			result=true;
		} 
		catch (IOException e) {}      
		return result;        	

    }
    
    public void NKAudioPlayerPlay(String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	MediaPlayer player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	// An unknown ID is ignored, both here and in the other player calls.
    	if(player!=null)
    		player.start();
    	
    }

    public void NKAudioPlayerStop(String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	MediaPlayer player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	// A stopped MediaPlayer must be prepared again before start, so replaying after this needs
    	// another NKAudioPlayerLoadFile.
    	if(player!=null)
    		player.stop();
    	
    }
    
    public void NKAudioPlayerPause(String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	MediaPlayer player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	if(player!=null)
    		player.pause();
    	
    }
    
    public void NKAudioPlayerDispose(String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	// Only resets the player and does not release it; it stays in the shared map, and a later
    	// NKAudioPlayerLoadFile for the same ID reuses it.
    	if(player!=null)
    		player.reset();
    	
    }

    public void NKAudioPlayerSetVolume(float newVolume, String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	if(player!=null)
    		player.setVolume(newVolume,newVolume);
    	
    }
    
    public double NKAudioPlayerDuration(String ID) {
    	
    	NKBridge b = NKBridge.Instance();
    	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);
    	
    	// -1 marks "no player"; NKGetCurrentPositionInSeconds returns 0 for the same case.
    	double duration = -1;
    	
    	if(player!=null)
    		duration =  ((double)player.getDuration())/1000;
    	
    	return duration;
    	
    }

    
    public void NKSetPositionInSeconds(double seconds, String ID) {

    	NKBridge b = NKBridge.Instance();
      	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);

    	if(player!=null)
    		player.seekTo((int)(seconds*1000));
    }
    
    public void NKAudioPlayerSetLoopMode(String isInLoop, String ID) {
    	
    	
    	NKBridge b = NKBridge.Instance();
     	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);

     	if(player!=null)
     		player.setLooping(isInLoop.toLowerCase().equals("yes") ||  (isInLoop.equals("1")));
     	
    } 
    
    public double NKGetCurrentPositionInSeconds(String ID) {
    	
    	NKBridge b = NKBridge.Instance();
      	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);

     	// Position in milliseconds divided by 1000, so 1500 ms gives 1.5.
     	return (player!=null)?((double)player.getCurrentPosition())/1000:0;
    	
    } 
    
    
    public void NKAudioPlayerSetPlayingFinishedCallback(String callback, String ID) {
    	
    	final String page = pageName;
    	
    	int indexOfFunc = callback.indexOf("(");
    	
    	// A bare name gets an empty argument list appended: "done" becomes "done()", while
    	// "done(1)" is kept as it is.
    	final String funcCallBack = (indexOfFunc<0)? callback + "()": callback;
    	
    	NKBridge b = NKBridge.Instance();
    	
     	MediaPlayer  player = (MediaPlayer) b.getSharedObjectForKey(ID);
     	
     	if(player!=null)
     		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
	               	
	            	NKBridge b = NKBridge.Instance();
	            	// The page's WebView is looked up when playback completes, not when the
	            	// listener is set.
	            	WebView webview = b.ViewControllerForPage(page).GetWebView();
	            	webview.loadUrl("javascript:" + funcCallBack);
	            	
				}
			});
    	
    } 
    
    /**
     * Opens the URI with the ACTION_VIEW intent; if no app handles it, startActivity throws
     * ActivityNotFoundException.
     */
    public void NKApplicationHandleURL(String url) {
    	
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(url)); 
    	NKBridge.Instance().getSavedActivity().startActivity(i);
 
    }

    
    /**
     * The parameter hides the field, so this reloads the named page, which need not be this
     * instance's page.
     */
    public void NKReloadPage(String pageName) {
    	
    	NKViewController vc = NKBridge.Instance().ViewControllerForPage(pageName);
    	WebView webView = vc.GetWebView();
    	webView.reload();
    	
    }
    
    
    public static int lookupHost(String hostname) {
    	  InetAddress inetAddress;
    	  try {
    	      inetAddress = InetAddress.getByName(hostname);
    	  } catch (UnknownHostException e) {
    	      return -1;
    	  }
    	  byte[] addrBytes;
    	  int addr;
    	  addrBytes = inetAddress.getAddress();
    	  // The & 0xff undoes Java's signed bytes; without it, 192 would sign-extend and fill the
    	  // upper bits with ones.
    	  addr = ((addrBytes[3] & 0xff) << 24)
    	          | ((addrBytes[2] & 0xff) << 16)
    	          | ((addrBytes[1] & 0xff) << 8)
    	          |  (addrBytes[0] & 0xff);
    	  return addr;
    	}
    
    
    public boolean NKIsInternetAvailableViaWifi() {
    	
        ConnectivityManager cm =
            (ConnectivityManager)NKBridge.Instance().getSavedActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without that radio has no info for it.
        NetworkInfo.State wiFi = (info != null) ? info.getState() : NetworkInfo.State.DISCONNECTED;
        
        // CONNECTING also counts as available, so this can report true before traffic actually
        // flows.
        return ((wiFi == NetworkInfo.State.CONNECTED) || (wiFi == NetworkInfo.State.CONNECTING));
        
    } 

    
    public boolean NKIsInternetAvailableViaCellularNetwork() {
    	
    	ConnectivityManager cm =
            (ConnectivityManager)NKBridge.Instance().getSavedActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // As with Wi-Fi, a device with no mobile radio reports DISCONNECTED.
        NetworkInfo.State mobile = (info != null) ? info.getState() : NetworkInfo.State.DISCONNECTED;
        
        return ((mobile == NetworkInfo.State.CONNECTED) || (mobile == NetworkInfo.State.CONNECTING));

    } 
    
    

    /**
     * Only prepares the Intent; nothing plays until NKVideoPlayerPlay. It replaces any Intent
     * stored earlier, and the method always returns true.
     */
    public boolean NKVideoPlayerOpenURL(String url) {
    	
    	Intent i = new Intent(NKBridge.Instance().getSavedActivity(), NKVideoActivity.class);
    	i.putExtra("media_path", url);
    	// The two open methods differ only in this "media" extra and in what they put into
    	// "media_path".
    	i.putExtra("media", 5);
    	
    	NKBridge.Instance().setSharedObjectForKey(i, "videoPlayer");
    	
    	return true;
    	
    }
    
    public boolean NKVideoPlayerOpenFileName(String fileName) {
    	    	 
    	Intent i = new Intent(NKBridge.Instance().getSavedActivity(), NKVideoActivity.class);
    	i.putExtra("media_path", fileName);
    	i.putExtra("media", 4);
    	
    	NKBridge.Instance().setSharedObjectForKey(i, "videoPlayer");
    	
    	return true;
    	
    } 
    
    public void NKVideoPlayerPlay() {
    	
    	Intent i = (Intent)NKBridge.Instance().getSharedObjectForKey("videoPlayer");
    	// Request code 0 is what NKVideoPlayerStop passes to finishActivity.
    	if(i!=null) NKBridge.Instance().getSavedActivity().startActivityForResult(i, 0);
    	
    }
    
    
    public void NKVideoPlayerStop() {
    	
    	Intent i = (Intent)NKBridge.Instance().getSharedObjectForKey("videoPlayer");
    	// finishActivity(0) closes the activity this activity started with request code 0. The
    	// Intent stays stored, so calling Play again restarts the same video.
    	if(i!=null) NKBridge.Instance().getSavedActivity().finishActivity(0); 
    }
    
    // UI specific 

    public void NKShowToolBar(final int id){ 
    	
    	// The control is looked up on the calling thread; an unknown id skips everything,
    	// including the wait.
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	if(control != null) {
    		
    		NKBridge b = NKBridge.Instance();
    		Activity a = b.getSavedActivity();
    		
    		// Reset before posting, so the wait below cannot see a true value left over from an
    		// earlier call.
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// The runnable takes the same lock, so its signal cannot fall between the
					// caller's check of syncFlag and its await: await releases the lock only once
					// the caller is already waiting.
					lock.lock();
					try {
						control.getView().setVisibility(LinearLayout.VISIBLE);
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						// Set in finally, so the waiting caller is released even when the view
						// change throws.
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}				
				}
    			
    		});

    		try {
    			lock.lock();
    			// When this runs on the UI thread, runOnUiThread has already executed the runnable
    			// inline and syncFlag is true, so there is no wait and no deadlock.
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		// Unlocked outside the try, so the lock is released even after an interrupted await.
    		lock.unlock();
    	}
    	
    } 

    
    public void NKToolBarDestroy(final int id){ 
    	
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	if(control != null) {
    		
    		NKBridge b = NKBridge.Instance();
    		Activity a = b.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					lock.lock();
					try {
						// Hidden, detached from its parent and then unregistered, in that order.
						// If the view has no parent, the removal throws and the id stays
						// registered.
						control.getView().setVisibility(LinearLayout.GONE);	
						ViewGroup vg = (ViewGroup)control.getView().getParent();
						vg.removeView(control.getView());
						NKUIController.Instance().RemoveControlWithID(id);
						
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    	}
    }
    

    public void NKHideToolBar(final int id){ 
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	
    	if(control!=null){
    	
    		Runnable runnable = new Runnable() {
				@Override
				public void run() {
	    			control.getView().setVisibility(LinearLayout.GONE);				
				}    			
    		};

    		// Same blocking behaviour as the lock-based methods, but through the monitor-based
    		// helper.
    		runInUIThreadAndLock(runnable);
    	
    	}

    }

    public void NKToolBarRemoveButtonAtIndex(final int id, final int index){ 
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	if(control != null) {
    		
    		NKBridge b = NKBridge.Instance();
    		Activity a = b.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					lock.lock();
					
					try {

						LinearLayout ll = (LinearLayout)control.getView();
				    	// The index counts every child, flexible spaces included. An index out of
				    	// range throws, which is logged, and the caller is still released.
				    	ll.removeViewAt(index);
				    	
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    	}

    } 

    public void NKSetToolBarStyle(final int id, final String style){ 
    	

    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	if(control != null) {
    		
    		NKBridge b = NKBridge.Instance();
    		Activity a = b.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					lock.lock();
					
					try {
						
						// Style names are case-insensitive. Any name other than these two leaves
						// the tint unchanged.
						if(style.equalsIgnoreCase("black"))
							control.setTintColor(Color.BLACK);
						else if (style.equalsIgnoreCase("blacktranslucent"))
							control.setTintColor(0x9f000000);
						
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    	}
    }

    public void NKToolBarSetTintColor(final int id, final int r, final int g, final int b){ 
    	
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	if(control != null) {
    		
    		// Named b_ because b is already the blue component.
    		NKBridge b_ = NKBridge.Instance();
    		Activity a = b_.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					lock.lock();
					
					try {
						
						// Color.argb packs by shifting and OR-ing without clamping, so each
						// component must be 0–255: r=255, g=128, b=0 gives 0xFFFF8000.
						int color = Color.argb(255, r, g, b);
						
						control.setTintColor(color);
						
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    	}
    } 

    public void NKToolBarAddFlexibleSpace(final int id) { 
    	

    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	
    	if(control != null) {
    		
    		NKBridge b = NKBridge.Instance();
    		Activity a = b.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					lock.lock();
					
					try {
						LinearLayout ll = (LinearLayout)control.getView();
						View v = new View(ll.getContext());
						// Zero width with weight 1 gives this view a share of the toolbar's
						// leftover width; two spaces on either side of a button center it. The
						// height is the measured height, which is 0 if the toolbar has not been
						// measured yet.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ll.getMeasuredHeight());
						params.weight = 1;
						v.setLayoutParams(params);
						ll.addView(v);										
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    	}
    	
    } 
    
    
    
    public void NKToolBarAddButton(int id, String title, String imageName, String callback) {
    	
    	// Index -1 means append at the end.
    	NKToolBarInsertButtonAtIndex(id,-1, title, imageName, callback);
    	
    } 
    
    public void NKToolBarAddDoneButton(int id, String title, String callback) {
    	
    	// When no asset opens under this name, the insert path builds a text button and tints its
    	// background as the done style.
    	NKToolBarInsertButtonAtIndex(id,-1, title, "__done__button__style", callback);

    } 
    

    public void NKToolBarInsertButtonAtIndex(final int id, final int index, final String title, final String imageName, final String callback) { 
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
    	
    	if(control != null) {
    		
    		NKBridge b = NKBridge.Instance();
    		
    		Activity a = b.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

    			public void run() {

					lock.lock();
					
					try {
						LinearLayout ll = (LinearLayout)control.getView();
						
						Drawable d = null;
				    	InputStream is = null;
				    	// On success is stays non-null, and that decides below between an image
				    	// button and a text button.
				    	try  { is = NKBridge.Instance().getSavedActivity().getAssets().open(imageName); d = Drawable.createFromStream(is, null); is.close();}
				    	catch (Exception e) {}
				    	
				    	View buttonView;
				    	
				    	if(is!=null)
				    	{
				    		buttonView = new ImageButton(NKBridge.Instance().getSavedActivity());
				    		((ImageButton)buttonView).setImageDrawable(d);
				    	}
				    	else 
						{
				    		buttonView = new Button(NKBridge.Instance().getSavedActivity());
				    		((Button)buttonView).setText(title);
				    		
				    		if (imageName.equalsIgnoreCase("__done__button__style"))  
				    			buttonView.getBackground().setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0xFF0000FF));	
						}
				    	
				    	buttonView.setOnClickListener(new View.OnClickListener() {
				    	      public void onClick(View view){ 
				    	    	  
				    	    	  NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
				    	    		  
				    	    		  @Override
				    	    		  public void run() {
				    	    			  
				    	    			// The page is resolved through this instance's pageName
				    	    			// when the button is clicked.
				    	    			WebView webView = NKBridge.Instance().ViewControllerForPage(pageName).GetWebView();
				    	    			
				    	    			String new_callback = callback;
				    	    			int index = callback.indexOf("(");
				    	    			
				    	    			// Same normalization as the audio callback: "save" becomes
				    	    			// "save()".
				    	    			if(index<0) new_callback = new_callback + "()";
				    	    			
				    		    		webView.loadUrl("javascript:" + new_callback);
				    	    			                
				    	    		  }
				    	    			
				    	    	  });                 
				    	      }
				    	});
				    	
				    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
	                            ViewGroup.LayoutParams.WRAP_CONTENT, 
	                            ViewGroup.LayoutParams.WRAP_CONTENT);

				    	buttonView.setLayoutParams(params); 
				    	
				    	// -1 appends. Any other index inserts there and shifts later buttons
				    	// right; an index past the child count throws and is logged.
				    	if(index<0)ll.addView(buttonView);
				    	else ll.addView(buttonView 	, index);

			
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    	}
    	
    } 
    
    /**
     * Creates a toolbar only if the id is free; calling it again for an existing id changes
     * nothing, not even its position.
     */
    public void NKInitToolBar(final int id, final int y) { 
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	
    	
    	if(control==null)
    	{
    	
    		final NKUIControl new_control = new NKUIControl();
    		
    		final NKBridge b = NKBridge.Instance();
    		final Activity a = b.getSavedActivity();
    		
    		syncFlag = false;
    		
    		a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					lock.lock();
					
					try {
			    		LinearLayout linearLayout = new LinearLayout(a);
			    		
			    		// Gets 0, the transformed y, MATCH_PARENT and WRAP_CONTENT, in the same
			    		// order that NKLabelInit uses for x, y, width and height.
			    		NKLayout.LayoutParams params = new NKLayout.LayoutParams(
			    				0, NKUtility.GetTransformedY(y),NKLayout.LayoutParams.MATCH_PARENT,NKLayout.LayoutParams.WRAP_CONTENT);
			    		
			            linearLayout.setLayoutParams(params);

			            // The gradient uses the new control's starting tint, taken at creation
			            // time.
			            int color = new_control.getTintColor();
			            
			            int gColor = NKUtility.GetLigherColor(color, 128);
			            
			            // BOTTOM_TOP puts the tint color at the bottom and the lighter color at
			            // the top.
			            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color,gColor});
			            gradient.setShape(GradientDrawable.RECTANGLE);
			            gradient.setGradientRadius((float) (Math.sqrt(2) * 60));
			            
			            linearLayout.setBackgroundDrawable(gradient);
			            
			            new_control.setView(linearLayout);

			            NKLayout l = b.ViewControllerForPage(pageName).view;
			            l.addView(linearLayout);
			            // Added hidden; NKShowToolBar makes it visible.
			            linearLayout.setVisibility(View.GONE);
			            // Registered only after the view is attached, so if any earlier step
			            // throws, the id stays free and a later init can try again.
			            NKUIController.Instance().SetControlForID(new_control, id);
					}
					catch(Exception e){
						Log.e("NKAction", e.toString());
					} 
					finally{
						syncFlag = true;
						condition.signalAll();
						lock.unlock();
					}
					
				}
    			
    		});

    		try {
    			lock.lock();
    			if(!syncFlag) condition.await();
    		}catch(InterruptedException e) { Log.e("NKAction", e.toString());}    
    		
    		
    		lock.unlock();
    		

    	}
    }    
    	

    /**
     * Like the toolbar init, this does nothing when the id is already in use, and the label starts
     * hidden until NKLabelShow is called.
     */
    public void NKLabelInit(final int id, final int x, final int y, final int width, final int height, final String value) { 
    	
    	final NKUIControl control = NKUIController.Instance().GetControlWithID(id);	
    	
    	if(control==null)
    	{
    		
    		final NKUIControl new_control = new NKUIControl();
    		final Activity activity = NKBridge.Instance().getSavedActivity();
    		
    		Runnable r = new Runnable() {
				

				@Override
				public void run() {
				
		    		TextView tv = new TextView(activity);
		            // Each of x, y, width and height goes through NKUtility's X or Y transform
		            // before layout.
		            NKLayout.LayoutParams params = new NKLayout.LayoutParams(
		            		NKUtility.GetTransformedX(x), NKUtility.GetTransformedY(y), NKUtility.GetTransformedX(width),NKUtility.GetTransformedY(height));
		            
		            tv.setLayoutParams(params);
		            
		            new_control.setView(tv);
		            tv.setText(value);
		            tv.setVisibility(View.GONE);
		            
		            NKLayout l = NKBridge.Instance().ViewControllerForPage(pageName).view;
		            l.addView(tv);
		            
		            // Any exception before this line is caught and logged by runInUIThreadAndLock,
		            // and the id then stays unregistered.
		            NKUIController.Instance().SetControlForID(new_control, id);

				}
			};
			
        	runInUIThreadAndLock(r);

    	}

    } 
 
    
    public void NKLabelShow(final int id) { 
    	
    	
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// Looked up on the UI thread, unlike the toolbar calls, which look up on the
				// caller's thread. An unknown id does nothing.
				NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
				if(control!=null)
					control.getView().setVisibility(LinearLayout.VISIBLE);		
			}
			
		};
		
		runInUIThreadAndLock(r);
    } 

    public void NKLabelHide(final int id) { 
    	

    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				NKUIControl control = NKUIController.Instance().GetControlWithID(id);	 
				if(control!=null)
					control.getView().setVisibility(LinearLayout.GONE);
			}
			
		};
		
		runInUIThreadAndLock(r);
		
    } 

    
    public void NKLabelSetString(final int id, final String value) { 

    	
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
				if(control!=null)
					((TextView)control.getView()).setText(value);
			}
			
		};
		
		runInUIThreadAndLock(r);

    } 

    public void NKLabelSetTextFontSize(final int id, final int fontSize) { 
    	
    	
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
				if(control!=null){
					TextView tv = (TextView)control.getView();
					// The int is taken as scaled pixels, the unit TextView.setTextSize(float)
					// uses.
					tv.setTextSize(fontSize);
				}
			}
			
		};
		
		runInUIThreadAndLock(r);
    } 

    public void NKLabelSetTextColor(final int id, int r_, int g_, int b_) { 
    	
    	
        // Computed on the calling thread with opaque alpha; components outside 0–255 spill into
        // the neighbouring channels.
        final int color = Color.argb(255, r_, g_, b_);
        
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				NKUIControl control = NKUIController.Instance().GetControlWithID(id);	    	
				if(control!=null){
					TextView tv = (TextView)control.getView();
					tv.setTextColor(color);
				}
			}
			
		};
		
		runInUIThreadAndLock(r);
		
    } 
    
    
    private static Animation inFromRightAnimation(int duration) {

        // The slide is measured in parent widths: it starts one full parent width to the right and
        // ends in place, with no vertical movement.
        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private static Animation outToLeftAnimation(int duration) {
        // Slides from in place to one parent width to the left.
        Animation outtoLeft = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(duration);
        outtoLeft.setInterpolator(new AccelerateInterpolator());

        return outtoLeft;
    }

    private Animation inFromLeftAnimation(int duration) {

        // Mirror of the slide in from the right: starts one parent width to the left.
        Animation inFromLeft = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(duration);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
     
        return inFromLeft;
    }

    private Animation outToRightAnimation(int duration) {
        // Mirror of the slide out to the left: ends one parent width to the right.
        Animation outtoRight = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(duration);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * anim1 animates this instance's page out and anim2 animates nextPage in. Names are
     * case-insensitive; the "fast" variants last 500 ms instead of 1000 ms.
     */
    public void NKMoveToPageAnimated(final String nextPage , final String animation){
    	
    	
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				
				// A name with no animation of its own, such as flipleft, flipright or an unknown
				// one, gets these zero-length ones: the pages switch at once.
				Animation anim1 = new AlphaAnimation(1.0f, 1.0f), anim2 = new AlphaAnimation(1.0f, 1.0f);
				
		        if (animation.equalsIgnoreCase("pushleft")){
		        	anim1=outToLeftAnimation(1000);
		        	anim2=inFromRightAnimation(1000);
		        }
		        else if  (animation.equalsIgnoreCase("fastpushleft")){
		        	anim1=outToLeftAnimation(500);
		        	anim2=inFromRightAnimation(500);

		        } 
		        else if (animation.equalsIgnoreCase("pushright")){
		        	anim1=outToRightAnimation(1000);
		        	anim2=inFromLeftAnimation(1000);

		        }
		        else if (animation.equalsIgnoreCase("fastpushright")){
		        	anim1=outToRightAnimation(500);
		        	anim2=inFromLeftAnimation(500);

		        }
		        else if (animation.equalsIgnoreCase("fade")){
		            
		        	// Fade lasts 500 ms: the old page goes from opaque to transparent while the
		        	// new page goes the other way.
		        	anim1 = new AlphaAnimation(1.0f, 0.0f); 
		        	anim1.setDuration(500);
		        	anim1.setInterpolator(new AccelerateInterpolator());
		            
		        	anim2 = new AlphaAnimation(0.0f, 1.0f);
		        	anim2.setDuration(500);
		        	anim2.setInterpolator(new AccelerateInterpolator());
		        	
		        }
		        else if (animation.equalsIgnoreCase("flipleft")){
		        	
		        }
		        else if (animation.equalsIgnoreCase("flipright")){
		        	
		        }
				
		        
		        final View v1 = NKBridge.Instance().ViewControllerForPage(pageName).view;
		        View v2 = NKBridge.Instance().ViewControllerForPage(nextPage).view;
		        
		        // The parent is captured now, because v1 is detached only after its animation
		        // ends.
		        final ViewGroup vg1 = (ViewGroup)v1.getParent();
		        
		        anim1.setAnimationListener( new Animation.AnimationListener() {

			        @Override

			        public void onAnimationEnd(Animation animation) {

			            try
			            {

			                // Posting defers the removal to a later pass of the UI loop instead of
			                // doing it inside the animation callback.
			                vg1.post( new Runnable() {
			                		public void run()
			                		{
			                			vg1.removeView( v1 );
			                		}
			                } );
			            }
			            catch( Exception e )
			            {
			                Log.e( "NKAction", e.toString() );
			            }

			        }

			        @Override

			        public void onAnimationRepeat(Animation animation) {

			        }

			        @Override

			        public void onAnimationStart(Animation animation) {
  
			        }

			    });
			    
		        v1.startAnimation( anim1 );
		        
		        try {
		            // A page that is not attached anywhere makes getParent return null, so this
		            // throws.
		            ViewGroup vg2 = (ViewGroup)v2.getParent();
			        vg2.removeView(v2);
			 
		        }
		        catch( Exception e )
		        {
		        	// In Java a finally block still runs after a return in catch, so the new page
		        	// is added and animated in this case as well.
		        	return;
		        }
		        
		        finally
		        {
		        	// v1 is still a child here, because its removal waits for anim1 to end, so vg1
		        	// has at least one child and index 1 is valid.
		        	vg1.addView(v2,1);
		        	v2.startAnimation(anim2);
			    }
			}
		};
		
		// The whole switch runs on the UI thread, and this call returns once the animations have
		// started, not when they finish.
		runInUIThreadAndLock(r);
		
    }
    

    /**
     * Posts task to the UI thread and blocks until it has run. Exceptions are logged, and the
     * Result is completed in finally, so the caller never waits forever on a task that throws.
     * Called on the UI thread, the task runs inline and the loop below never waits.
     */
    private void runInUIThreadAndLock(final Runnable task)
    {
        class Result
        {
        	/**
        	 * Set once by complete(); the waiting loop polls it.
        	 */
        	private boolean completed;

        	public boolean isCompleted() {
				return completed;
			}

			public void complete() 
			{
				// The flag is set before the monitor is taken. A waiter that checks the flag under
				// the monitor either already sees true or is waiting when notifyAll runs.
				completed = true;
				
				synchronized (this) {
					notifyAll();
				}
			}
        }
        
        /* This object is used for synchronization */
        final Result monitorObject = new Result();
    	
    	Activity activity = NKBridge.Instance().getSavedActivity();
    	
    	activity.runOnUiThread(new Runnable() {
    		
        	@Override
        	public void run() {
        		
        		try {
        			task.run();
        		}
        		catch(Exception e)
        		{
        			Log.e("NKAction", e.toString());
        		}
        		finally 
        		{
        			monitorObject.complete();
        		}
        	}
        	
    	});
    	
    	// A loop, so an interrupt or spurious wake-up leads only to another check; interrupts are
    	// logged and otherwise ignored.
    	while (! monitorObject.isCompleted()) 
    	{ 
            synchronized (monitorObject) 
            {
                // Re-check under the monitor so a completion just before waiting is not missed
                if (! monitorObject.isCompleted()) {
                    try {monitorObject.wait();} 
                    catch (InterruptedException e){Log.e("NKAction", e.toString());}
                }
            }
        }
    }
    
}
