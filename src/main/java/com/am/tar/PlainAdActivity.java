/*
 * Adds nothing to AdBaseActivity; ActMain uses it as its base.
 */
package com.am.tar;

public abstract class PlainAdActivity extends AdBaseActivity{
}
