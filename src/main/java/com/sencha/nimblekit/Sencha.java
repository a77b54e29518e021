/*
 * JavaScript bridge object exposed to pages as `window.Sencha`. `action` takes a JSON message
 * whose "command" names a class in this package and a method, separated by '#'. It looks up that
 * class's static `sharedInstance`, casts the result to SenchaAction and calls the named method
 * with the whole message. Any failure is printed and the call is dropped.
 */
package com.sencha.nimblekit;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Sencha {
	private String _page = null;
	public Sencha(String page) {
		_page = page;
	}

	
	public void action(String msg) { 
        try { 
       		JSONTokener tokener = new JSONTokener(msg); 
       		JSONObject value = (JSONObject) tokener.nextValue(); 
       		String cmd = value.getString("command");
       		// "Notification#show" splits into class "Notification" and method "show"; a command
       		// without '#' gives one part and nothing runs.
       		String[] cmda = cmd.split("#");
       		String actionName = null, methodName = null;
       		if(cmda!=null){ 
       			if(cmda.length>=2){ 
       				actionName = cmda[0]; 
       				methodName = cmda[1]; 
       			} 
       		} 
       		if(actionName!=null&&methodName!=null){ 
       			Package pg = this.getClass().getPackage(); 
       			String packageName = pg.getName(); 
       			Class<?> clazz = Class.forName(packageName+"."+actionName);

       			if(clazz!=null){ 
       				// `getDeclaredMethod` searches only the named class, so each action must
       				// declare its own no-argument static `sharedInstance`.
       				Method shInst = clazz.getDeclaredMethod("sharedInstance", new Class<?>[] {}); 
       				
       				SenchaAction actionObj = (SenchaAction) shInst.invoke(null, new Object[]{});             		 
       				// Target methods must take exactly one String parameter, e.g. `show(String)`.
       				Method action = actionObj.getClass().getDeclaredMethod(methodName, new Class<?>[] {String.class});
       				
                	if(action!=null){ 
                		// The full JSON message is passed through, so each action parses its own
                		// keys such as "callback".
                		action.invoke(actionObj, new Object[]{msg});
                	} 
           		} 
       		} 
    		
    	  } catch (Exception e) { 
    		  e.printStackTrace(); 
    	  } 
	}

}
