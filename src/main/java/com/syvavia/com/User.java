/*
 * An account pair carried between activities as the Intent extra "user".
 */
package com.syvavia.com;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	public String username;
	public String password;
}
