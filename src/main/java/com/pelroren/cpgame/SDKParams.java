/*
 * Holds a String-to-Object HashMap plus a function name. CpGameSDK copies the caller's instance,
 * sets the function and hands the copy to the loaded SDK.
 */
package com.pelroren.cpgame;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SDK参数容器，提供给上层使用的类型
 */
public class SDKParams implements Serializable {
	private String mFun;
    public Map<String, Object> mContainer;
    
    public String getSdkFunction() {
    	return this.mFun;
    }

    public void setFunction(String fun) {
    	this.mFun = fun;
    }
    
    public SDKParams() {
    	this.mContainer = new HashMap<String, Object>();
    	this.mFun = "";
    }
    
    public SDKParams(String func) {
    	this.mContainer = new HashMap<String, Object>();
    	this.mFun = func;
    }
    
	/**
	 * mFun is left null by this constructor, unlike the no-argument one, which sets it to an empty
	 * string.
	 */
	public SDKParams(String key, Object param) {
		this.mContainer = new HashMap<String, Object>();
		this.mContainer.put(key, param);
	}

	public boolean isEmpty() {
		return this.mContainer.isEmpty();
	}

	/**
	 * Shallow copy of the entries only. mFun is not copied and stays null until setFunction is
	 * called.
	 */
	public SDKParams(SDKParams other) {
		this.mContainer = new HashMap<String, Object>();
		if (other != null && !other.isEmpty()) {
			this.mContainer.putAll(other.mContainer);
		}
	}

	public boolean contains(String key) {
		return this.mContainer.containsKey(key);
	}

	public SDKParams put(String key, Object param) {
		this.mContainer.put(key, param);
		return this;
	}
	
	public SDKParams putAll(Map<String, Object> params) {
		this.mContainer.putAll(params);
		return this;
	}

    public Iterator<Map.Entry<String, Object>> iterator() {
        if (mContainer != null) {
            return mContainer.entrySet().iterator();
        }
        return null;
    }
    
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		// The cast is unchecked, so a wrong expected type fails only where the caller uses the
		// value, not here. A stored null also yields defaultValue.
		T t = (T) this.mContainer.get(key);
		return t == null ? defaultValue : t;
	}
	
	@Override
	public String toString() {
		if (this.mContainer == null) {
			return "";
		}
		return this.mContainer.toString();
	}
	
	/**
	 * Null-safe form: with params null, defaultValue is returned.
	 */
	public static <T> T get(SDKParams params, String key, T defaultValue) {
		return params == null ? defaultValue : params.get(key, defaultValue);
	}
	
	public void remove(String key) {
		this.mContainer.remove(key);
	}
}
