/*
 * An empty class with no fields or methods.
 */
package com.rennemex.mncviewer;

public class GbprLauncherAlias {
}
