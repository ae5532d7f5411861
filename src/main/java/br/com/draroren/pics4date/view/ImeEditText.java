/*
 * Lets one listener hear the Back key while this text field has focus, before the input method
 * handles it.
 */
package br.com.draroren.pics4date.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports when Back dismisses the soft keyboard.
 */
public class ImeEditText extends EditText
{

	public interface ImeBackListener
	{
		void onImeBack();
	}

	private ImeBackListener mImeBackListener;

	public ImeEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImeEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void onImeBackListener(ImeBackListener listener)
	{
		mImeBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Only the key's release counts, so one press calls the listener once. The event still
		// goes to super, so the keyboard closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mImeBackListener != null)
		{
			mImeBackListener.onImeBack();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
