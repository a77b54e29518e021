/*
 * Base type that every class named in a `Sencha.action` command must extend.
 */
package com.sencha.nimblekit;

public abstract class SenchaAction {
}
