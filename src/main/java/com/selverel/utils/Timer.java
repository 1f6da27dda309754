/*
 * Starts counting when it is built; start() resets the count, and seconds() turns the elapsed
 * nanoseconds into seconds.
 */
package com.selverel.utils;

/**
 * Measures the seconds since the last start().
 */
public class Timer {
	
	long startTime = System.nanoTime();
	
	public void start() {
		startTime = System.nanoTime();
	}
	
	public double seconds() {
		return (System.nanoTime() - startTime) / 1e9;
	}
}
