/*
 * Converts dp to pixels by screen density, rounded to the nearest pixel: 3 dp at density 1.5 is
 * 4.5, which gives 5.
 */
package br.com.draroren.pics4date.util;

import android.content.Context;

public class Util
{

	public static int fromDpToPx(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
