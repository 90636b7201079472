package asp.lib.printer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import java.util.concurrent.CountDownLatch;

/**
 * A modal wait dialog that blocks the calling thread, never the UI thread, until close() or
 * until the user cancels it with Back.
 */
public class BlockDialog
{
	private Activity _activity;
	private Dialog _dialog;
	/**
	 * The latch starts at count 0, so isShowing() is false before any show_dialog().
	 */
	private volatile CountDownLatch _latch = new CountDownLatch(0);
	
	public BlockDialog(Activity activity)
	{
		_activity = activity;
	}
	
	public void show_dialog()
	{
		// Each call gets a fresh latch. The runnable tests this local one, so it sees a close()
		// made for this call only.
		final CountDownLatch latch = new CountDownLatch(1);
		_latch = latch;
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A close() that came before this leaves no dialog on screen.
				if(latch.getCount() == 0)
					return;
				ProgressBar progress = new ProgressBar(_activity);
				progress.setIndeterminate(true);
				_dialog = new Dialog(_activity);
				_dialog.setContentView(progress);
				_dialog.setCanceledOnTouchOutside(false);
				_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Back cancels the dialog, and that releases the waiting thread as close()
						// does.
						close();
					}
				});
				_dialog.show();
			}
		});
		try
		{
			latch.await();
		}
		catch (InterruptedException e){}
	}
	
	public boolean isShowing()
	{
		return _latch.getCount() > 0;
	}
	
	// Called on the UI thread.
	public void close()
	{
		// The latch is counted down first, so the waiter is released even when no dialog was shown
		// yet.
		_latch.countDown();
		if(_dialog != null)
		{
			_dialog.dismiss();
			_dialog = null;
		}
	}
}
