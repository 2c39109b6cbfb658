/*
 * Read-only pairing of a lock user's note name with their numeric id.
 */
package com.renvovio.huaxingqiang.view;

/**
 * 门锁上的一个用户：备注名和编号(从0开始)
 */
public class UserInfo {
	private String name;
	private int id;

	public UserInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
