/*
 * Stand-in for Google Play services' sign-in button (a sign-in service, not rebuilt here): a
 * plain button with a word on it.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
	private static final int SIZE_STANDARD = 0;
	public static final int SIZE_WIDE = 1;

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSize(SIZE_STANDARD);
	}

	public void setSize(int size) {
		setText(size == SIZE_WIDE ? "Sign in with Google" : "Sign in");
	}
}
