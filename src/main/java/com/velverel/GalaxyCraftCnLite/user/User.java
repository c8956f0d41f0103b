/*
 * Plain mutable holder for a user's name, numeric id and new-user flag.
 */
package com.velverel.GalaxyCraftCnLite.user;

public class User {
	public String name;
	public int id;
	public boolean isNew;
}
