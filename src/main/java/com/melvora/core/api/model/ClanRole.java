/*
 * The built-in clan ranks, listed from owner down to ordinary member.
 */
package com.melvora.core.api.model;

public enum ClanRole {
	OWNER,
	OFFICER,
	MEMBER
}
