/*
 * Exposes the generated SCBarView styleable attribute array as a public constant.
 */
package com.zennoria.soccer;

public class ViewStyles
{
	public static final int[] SC_BAR_VIEW = R.styleable.SCBarView;
}
