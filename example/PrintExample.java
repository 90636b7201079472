/*
 * The library's example: it plays an app that prints one label on the stand-in printer of stubs/.
 * Run it with: mvn -B -q test -Dtest=PrintExample
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import asp.lib.printer.DDPrinter;
import asp.lib.printer.DDPrinter.FontName;
import asp.lib.printer.DDPrinter.PrinterState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintExample
{
	@Test
	public void printLabel() throws Exception
	{
		// The UI thread makes the DDPrinter.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DDPrinter printer = new DDPrinter(activity);
		// The stub must exist before open() so that connecting finds its socket; Status 0 lets
		// get_state get an answer.
		StubPrinter stub = new StubPrinter(true);
		stub.Status = 0;
		// A one-slot array lets the worker hand its state back; isAlive() returning false makes
		// that write visible here.
		PrinterState state[] = new PrinterState[1];
		// A worker thread opens the printer, prints and asks its state.
		Thread app = new Thread(() ->
		{
			if(!printer.open(StubPrinter.Address))
				return;
			printer.page_creat(60, 40, 1);
			printer.set_font_style(FontName.FontSans, DDPrinter.StyleBlod);
			printer.draw_text(2, 2, 32, "DDPrinter", 0);
			printer.set_font_style(FontName.FontLocal_GBK24x24, DDPrinter.StyleNormal);
			printer.draw_text(2, 8, 24, "标签 Label", 0);
			printer.draw_barcode1d(2, 14, DDPrinter.BarcodeCODE128, 2, 60, "12345678", false);
			printer.draw_barcode_QRcode(40, 14, 4, "DDPrinter " + DDPrinter.Version, false);
			printer.draw_box(1, 1, 59, 39, 2);
			printer.page_print(DDPrinter.MarkLabel);
			state[0] = printer.get_state(3000);
			printer.close();
		});
		app.start();
		// Meanwhile the UI thread runs its looper.
		while(app.isAlive())
		{
			// Work posted to the UI thread, such as a wait dialog, runs only while the looper is
			// idled, so a plain join() could leave it queued.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			app.join(10);
		}
		// state[0] stays null when open() failed, because the worker then returns before
		// get_state.
		printer.printf_lcd(state[0] == null ? printer.MessageError : "state: " + state[0]);
		String received = new String(stub.take(), "GBK").replace("\r\n", "\n");
		// Control bytes and undecodable characters print as dots, but line feeds are kept.
		System.out.println(received.replaceAll("[\\x00-\\x09\\x0b-\\x1f\\x7f\\ufffd]", "."));
		System.out.println(ShadowToast.getTextOfLatestToast());
		printer.destroy();
	}
}
