/*
 * Holds the custom permission string used for JPush messages.
 */
package com.fenmeto.photo;

public final class Manifest {
	public static final class permission {
		/**Permission required for JPush*/
		public static final String JPUSH_MESSAGE = "com.fenmeto.photo.permission" +
				".JPUSH_MESSAGE";
	}
}
