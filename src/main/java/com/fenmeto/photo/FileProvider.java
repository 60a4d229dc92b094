/*
 * Subclass of the support FileProvider with no added behavior, giving the app its own provider
 * class.
 */
package com.fenmeto.photo;

public class FileProvider extends android.support.v4.content.FileProvider {
}
