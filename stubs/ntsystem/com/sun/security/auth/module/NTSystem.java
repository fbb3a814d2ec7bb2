/*
 * Stand-in for the Windows NTSystem of the jdk.security.auth module, put in with
 * --patch-module jdk.security.auth=... where WEngine runs on this machine: the Unix user's groups
 * as Windows group SIDs, group 0 as the Administrators group.
 */
package com.sun.security.auth.module;

public class NTSystem {

	/**
	 * Built from UnixSystem's groups, where the real class asks Windows.
	 */
	public String[] getGroupIDs() {
		UnixSystem unix = new UnixSystem();
		long[] groups = unix.getGroups();
		String[] sids = new String[groups.length + 1];
		sids[0] = sid(unix.getGid());
		for (int i = 0; i < groups.length; i++) {
			sids[i + 1] = sid(groups[i]);
		}
		return sids;
	}

	static String sid(long gid) {
		return gid == 0 ? "S-1-5-32-544" : "S-1-22-2-" + gid;
	}
}
