/*
 * Acts as the application's entry point and its single shared instance: startApp sets the static
 * display and instance once, shows a splash screen, loads the settings and then opens either a
 * language picker or the login flow. Other code reads configuration through the static property
 * helpers, which call getAppProperty on the stored instance and so work only after startApp has
 * run. minimize and maximizeApp take the current screen away and put it back, stopping and
 * restarting the minute ticker. destroyApp shuts down the sync client, the connections and the
 * stores in a fixed order.
 */
package com.quasalio;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AdManager;
import unnamed.AlertScreen;
import unnamed.AppSettings;
import unnamed.BaseRecord;
import unnamed.CodedException;
import unnamed.ConnectCallback;
import unnamed.Connection2;
import unnamed.ContactStore;
import unnamed.DataAdapter;
import unnamed.Dictionary2;
import unnamed.IconCache;
import unnamed.ImageItem;
import unnamed.LanguageSelectForm;
import unnamed.LoginForm;
import unnamed.LoginSettings;
import unnamed.Localizer;
import unnamed.MessageStore2;
import unnamed.MinuteTicker;
import unnamed.PostRequest;
import unnamed.RecordCache;
import unnamed.RegisterScreen;
import unnamed.ScreenManager;
import unnamed.Screen;
import unnamed.SoftKeyItem;
import unnamed.StartupTask;
import unnamed.StartupTask2;
import unnamed.StringUtils;
import unnamed.SyncClient;
import unnamed.Tokenizer;
import unnamed.TransferProgress;
import unnamed.WorkerThread;

public class Midlet extends MIDlet
{
	
	
	private static Display display = null;
	/**
	 * Holds the screen that was showing when minimize ran, so that maximizeApp can put it back.
	 */
	private static Displayable savedDisplayable=null;
	private static Midlet instance = null;
	
	private String username = null;
	public static String midletVersion = "";
	
	/**
	 * Set by startApp and never cleared here; isStarted reports it.
	 */
	private static boolean started;
	/**
	 * Read from the autostart_allowed property in startApp. While it is false, every autostart
	 * method returns early or reports false.
	 */
	private static boolean autostartAllowed = false;
	
	/**
	 * minimized suppresses repaints and guards maximizeApp. active tracks whether the minute
	 * ticker runs, so the ticker is started or stopped only on a real change.
	 */
	private static boolean minimized=false;
	private static boolean active=false;

	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	
	
	public static Midlet getInstance()
	{
		return instance;
	}
	
	
	public static Display getDisplay()
	{
		return display;
	}	
	
	
	/**
	 * Returns the application property, or null when it is absent. It fails if called before
	 * startApp has stored the instance.
	 */
	public static String getConfigurationProperty(String name)
	{
		return getInstance().getAppProperty(name);
	}
	
	
	public static int getConfigurationPropertyInt(String name)
	{
		return getInstance().parseIntProperty(name);
	}
	
	
	/**
	 * Only the exact lowercase text "true" counts, so a missing property gives false.
	 */
	public static boolean getConfigurationPropertyBoolean(String name)
	{
		return "true".equals(getConfigurationProperty(name));
	}
	
	
	public static char[][] getConfigurationTableChar(String name)
	{
		String txt = getConfigurationProperty(name).substring(1);
		Tokenizer tk = new Tokenizer(txt,'|');
		// The array length is fixed from the token count before any token is read, so each
		// nextToken call fills one slot.
		char[][] ret = new char[tk.tokens.size()][];
		for (int i = 0; i < ret.length; i ++)
		{
			String str = tk.nextToken();
			if ("null".equals(str))
				ret[i] = new char[1];
			else
			{
				if (str.indexOf("\\n") != -1)
					str = StringUtils.replace(str,"\\n","\u21b5");
				ret[i] = new char[str.length()];
				for (int k = 0; k < ret[i].length; k ++)
					ret[i][k] = str.charAt(k);
			}
		}
		return ret;
	}
	
	
	/**
	 * destroyApp swallows its own errors, so notifyDestroyed is still reached when shutdown fails.
	 */
	public void exitMIDlet()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
	
	/**
	 * Skips the redraw while minimized, when the display has been cleared.
	 */
	public synchronized void repaintCurrentForm()
	{
		ScreenManager canvas;
		if(!minimized)
		if ((canvas=ScreenManager.getCurrent())!=null)
			canvas.requestRedraw();
	}
	
	public synchronized void minimize()
	{
		// The current screen must be saved before the display is cleared, or maximizeApp would
		// have nothing to restore.
		savedDisplayable=display.getCurrent();
		display.setCurrent(null);
		WorkerThread.acquire().post(new StartupTask2());
		desactiveApplication();
		minimized=true;
		notifyPaused();
		System.gc();
	}
	
	public boolean isMinimized()
	{
		return minimized;
	}
	 
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * Does nothing unless minimize ran first. It restores the saved screen, posts the startup
	 * task, turns ads off, restarts the ticker and asks the platform to resume.
	 */
	public void maximizeApp()
	{
		if(isMinimized())
		{
			minimized=false;
			display.setCurrent(savedDisplayable);
			WorkerThread.acquire().post(new StartupTask());
			AdManager.getInstance().setEnabled(false);
			activeApplication();
			resumeRequest();
		}		
	}
	
	public void activeApplication()
	{
		if(!active)
		{
			MinuteTicker.getInstance().start();
			active=true;
		}
	}
	
	public void desactiveApplication()
	{
		if(active)
		{			
			MinuteTicker.getInstance().stop();			
			active=false;
		}		
	}
	
	/**
	 * Also returns true when url is null or does not start with "http", since nothing is requested
	 * then. It returns false only when platformRequest throws.
	 */
	public static boolean openBrowser(String url)
	{
		boolean ret=true;
		try
		{
			if(url!=null && url.toLowerCase().startsWith("http")){
				getInstance().platformRequest(url);
			}
		}catch (Exception e)
		{
			ret=false;
		}
		return ret;
	}
	
	public void startApp()
	{
		// This check makes every later startApp call, such as one after a resume, do nothing.
		if (instance == null)
		{
			try
			{
				display = Display.getDisplay(this);
				// instance must be set before the property helpers below are used, because they go
				// through getInstance.
				instance = this;
				started = true;
				midletVersion = getConfigurationProperty("MIDlet-Version");

				Screen.init(display);
				Screen.init(display);
				ScreenManager canvas=new ScreenManager();
				canvas.setBackground(16749874);
				canvas.addItem( new ImageItem(( IconCache.loadImage("/splash.jpg"))));
				canvas.refresh();
				autostartAllowed = getConfigurationPropertyBoolean("autostart_allowed");
				TransferProgress.cancelAction=new ConnectCallback();
				// A failure to open the contact store here is ignored so that start-up can
				// continue.
				try {
					ContactStore.getInstance();
				} catch (Exception e) { 
				};
				SyncClient.configure(getAppProperty("protocol"),"push.server.example",getAppProperty("port"),"/m",
						"utf-8", getAppProperty("model_id")); 
				
				int popupCondition=parseIntProperty("popupcondition_trigger");
				if(popupCondition != -1 ){
					popupCondition=parseIntProperty("popupcondition_trigger");
				}
				byte status = (byte)parseIntProperty("connection_mode");
				AppSettings settings=null;
				// On a first run with no stored settings, this stores the connection_mode value.
				// When that status is off, it also stores a polling interval in seconds taken from
				// the time property in minutes, so time=15 gives 900. Any error wipes all records
				// and settings and falls back to fresh defaults.
				try
				{
					settings = new AppSettings();
					if(!settings.isLoaded())
					{
						settings.setStatus(status);
						if(settings.isStatusOff())
						{
							settings.setPoolingInterval(parseIntProperty("time")*60);
						}
						settings.activate();
					}
				} catch (Exception e)
				{
					BaseRecord.clearAll();
					AppSettings.resetAll();
					settings = new AppSettings();
				}
				
				SyncClient.getInstance().notifyStarted();
				
				// Without a stored locale, English is loaded so that the language picker has text
				// to show; otherwise the login flow starts.
				if (!settings.hasLocale())
				{
					SoftKeyItem.mode = 5;
					Localizer.load("en_us", "UTF-8");
					(new LanguageSelectForm()).refresh();
					
				}
				else
					showLoginForm();
			} catch (Throwable t)
			{
				// Any start-up failure is printed and then reported on a new screen.
				t.printStackTrace();
				DataAdapter.report(t, new ScreenManager());
			}
		}
	}
	
	
	public void pauseApp()
	{
	}
	
	
	/**
	 * Shuts down in order: the sync client, the pending post request when a session exists, the
	 * connections, the record cache and the inbox, then commits the contacts. Errors are printed
	 * and swallowed.
	 */
	public void destroyApp(boolean unconditional)
	{
		try
		{
		
			SyncClient.getInstance().stop();
			if (SyncClient.hasSession())
				PostRequest.instance.terminate();
			
			Connection2.stop();
			
			RecordCache.release();
			MessageStore2.closeInbox();
			
			ContactStore.getInstance().commit();
			ContactStore.getInstance();
			
		}catch(Throwable tex)
		{
			tex.printStackTrace();
		}
	}
	
	
	/**
	 * Selects the first available dictionary language, if there is one. The form is prefilled with
	 * the email property unless that is missing, empty or "#".
	 */
	private ScreenManager createLoginForm()
	{
		String[] languages = Dictionary2.getEntries();
		if (languages != null)
			Dictionary2.setLanguage(languages[0]);
		
		String email = getAppProperty("email");
		LoginForm loginForm;
		if (email!=null && email.length() != 0 && !"#".equals(email))
			loginForm = new LoginForm(email);
		else
			loginForm = new LoginForm();
		
		return loginForm;			
	}
	
	
	/**
	 * Shows the registration screen when the register property is "true" and the stored login is
	 * not encrypted. Otherwise, when CONNECTION_TEXT has text and the login is not encrypted, it
	 * clears any saved login and shows that notice before the login form. In all other cases the
	 * login form is shown directly.
	 */
	public void showLoginForm()
	{
		// load email dictionary
		Localizer.load((new AppSettings().getLanguage()), "UTF-8");
		
		LoginSettings loginSettings = new LoginSettings();
		String connectionText = Localizer.findKey("CONNECTION_TEXT");
		if (getConfigurationPropertyBoolean("register") && !loginSettings.encrypted)
			(new RegisterScreen((new AppSettings()).getLanguage())).refresh();
		else
			if (connectionText != null && connectionText.length() > 0 && !loginSettings.encrypted)
			{
				SyncClient.clearSavedLogin();
				(new AlertScreen(createLoginForm(),connectionText+Localizer.findKey("CONNECTION_TEXT2"))).refresh();
			}
			else
			{
				ScreenManager loginForm = createLoginForm();
				loginForm.refresh();
			}			
	}
	
	
	/**
	 * Returns -1 for a missing or non-numeric property, so callers cannot tell either case apart
	 * from a real -1.
	 */
	private int parseIntProperty(String name)
	{
		try
		{
			return Integer.parseInt(getAppProperty(name));
		} catch (Exception e)
		{
			return -1;	
		}
	}
	
	
	/**
	 * Registers the autostart push connection only when this suite has no registered push
	 * connection yet. A registration failure becomes CodedException 67.
	 */
	public static void activateAutostart()
	{
		if (!autostartAllowed) return;
		if (PushRegistry.listConnections(false).length == 0)
		{
			try
			{
				PushRegistry.registerConnection("autostart://:", "com.quasalio.Midlet", "*");
			} catch (Exception e)
			{
				throw new CodedException((byte) 67);
			}
		}
	}
	
	
	public static void deactivateAutostart()
	{
		if (!autostartAllowed) return;
		PushRegistry.unregisterConnection("autostart://:");
	}
	
	
	public static boolean isAutostartAllowed()
	{
		return autostartAllowed;
	}
	
	
	/**
	 * Reports true when any push connection is registered, not only the autostart one.
	 */
	public static boolean isAutostartActivated()
	{
		if (!autostartAllowed)
			return false;			
		else if (PushRegistry.listConnections(false).length > 0)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Acts only when both roaming properties exist and the LED setting is off. It compares the
	 * named system property with the configured value: in roaming it switches vibration on, and
	 * out of roaming it switches it off, saving each change. Returns true only when vibration was
	 * just switched on.
	 */
	public static boolean checkForRoaming()
	{
		String roamingProperty = getConfigurationProperty("roaming_property");
		String roamingValue = getConfigurationProperty("roaming_value");

		boolean vibrationActivated = false;
		if (roamingProperty != null && roamingValue != null)
		{
			AppSettings settings = new AppSettings();
			if (!settings.isLed())
			{
				String inRoaming = System.getProperty(roamingProperty);
				if (!settings.isVibrate() && roamingValue.equals(inRoaming))
				{
					settings.setVibrate(true);
					settings.activate();
					vibrationActivated = true;
				}
				else if (settings.isVibrate() && !roamingValue.equals(inRoaming))
				{
					settings.setVibrate(false);
					settings.activate();
				}
			}
		}
		return vibrationActivated;
	}
	
	
	public static boolean isStarted()
	{
		return started;	
	}
	
	
}
