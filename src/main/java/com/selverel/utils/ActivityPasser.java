/*
 * put and get share one static map under the class lock. get leaves the entry in place, so a value
 * stays until it is overwritten, and a name never put reads as null.
 */
package com.selverel.utils;

import java.util.HashMap;

/**
 * Hands objects from one activity to the next under a name, for the life of the process.
 */
public class ActivityPasser {
	
	static HashMap<String, Object> objects = new HashMap<String, Object>();
	
	public static synchronized void put(String name, Object object) {
		objects.put(name, object);
	}
	
	public static synchronized Object get(String name) {
		return objects.get(name);
	}
}
