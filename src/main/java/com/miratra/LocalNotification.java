/*
 * Plain serializable record of one local notification, filled either field by field or through the
 * full constructor.
 */
package com.miratra;

import java.io.Serializable;

/**
 * One scheduled local notification. showTime is in epoch seconds; repeatType is the repeat code
 * that MyNotificationService reads (0 for one-shot).
 */
public class LocalNotification implements Serializable {
	/**
	 * Fixed so that serialized records stay readable after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public int tag;
	public String title;
	public String message;
	public long showTime;
	public int repeatType;
	public boolean playSound;
	public String soundPath;

	/**
	 * Leaves every field at its default: null strings, zero time, tag and repeat code, and no
	 * sound.
	 */
	public LocalNotification() {
	}

	public LocalNotification(String title, String message, long showTime, int repeatType,
			boolean playSound, String soundPath, int tag) {
		this.title = title;
		this.message = message;
		this.showTime = showTime;
		this.repeatType = repeatType;
		this.playSound = playSound;
		this.soundPath = soundPath;
		this.tag = tag;
	}
}
