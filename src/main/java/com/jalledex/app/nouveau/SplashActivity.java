/*
 * Subclass that adds no members, so it inherits all behaviour from the base splash activity.
 */
package com.jalledex.app.nouveau;

public class SplashActivity extends com.jalledex.app.SplashActivity {}
