/*
 * Empty class with no fields or methods, declaring only a type name.
 */
package com.rennemex.mncviewer;

public class DefaultLauncherAlias {
}
