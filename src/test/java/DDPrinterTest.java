/*
 * Runs DDPrinter against a StubPrinter on Robolectric's Bluetooth socket. Each test builds an
 * activity and a DDPrinter on the test thread, which acts as the UI thread. Blocking calls such as
 * open, close and get_state run on a worker through on_worker, while the test thread idles the
 * main looper so that UI-thread posts like dialogs and toasts can run. Drawing calls are made
 * directly, and the StubPrinter's take() returns what arrived since the last check, compared as
 * GBK text or as raw bytes.
 */
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import asp.lib.bt.BluetoothSPP;
import asp.lib.printer.DDPrinter;
import asp.lib.printer.DDPrinter.FontName;
import asp.lib.printer.DDPrinter.PrinterState;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DDPrinterTest
{
	private Activity _activity;
	private DDPrinter _ddPrinter;
	/**
	 * Set only by open(); tests that never open leave it null.
	 */
	private StubPrinter _printer;
	
	@Before
	public void setUp()
	{
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		_ddPrinter = new DDPrinter(_activity);
	}
	
	/**
	 * destroyStopsTheService shows that destroy leaves the shared service unavailable, which
	 * matters because that state is static across instances.
	 */
	@After
	public void tearDown()
	{
		_ddPrinter.destroy();
	}
	
	// Runs the UI thread's looper until done, or for some seconds at most.
	private static void idle_until(BooleanSupplier done) throws Exception
	{
		// At most 1000 rounds, each advancing the looper clock 10 ms and sleeping 10 ms of real
		// time.
		for(int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
	
	// Runs a blocking call on a worker, as an app does, while this (UI) thread runs the looper.
	private static <T> T on_worker(Callable<T> call) throws Exception
	{
		// The call's exception surfaces through get as an ExecutionException and fails the test;
		// the 1 s timeout matters only if idle_until gave up.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		idle_until(task::isDone);
		return task.get(1, TimeUnit.SECONDS);
	}
	
	private void open() throws Exception
	{
		// Status 0 makes the StubPrinter answer each status query with no fault bits set.
		_printer = new StubPrinter(true);
		_printer.Status = 0;
		assertTrue(on_worker(() -> _ddPrinter.open(StubPrinter.Address)));
	}
	
	private String taken() throws Exception
	{
		// GBK, because the expected printer-font text such as 标签 is compared in that encoding.
		return new String(_printer.take(), "GBK");
	}
	
	private static boolean dialog_showing()
	{
		// Only the latest dialog counts, so a dismissed one reads false.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}
	
	@Test
	public void openAndClose() throws Exception
	{
		open();
		assertFalse(dialog_showing());
		assertTrue(on_worker(() -> _ddPrinter.close()));
		assertFalse(dialog_showing());
	}
	
	@Test
	public void openFailsWhenThePrinterIsOffOrTheAddressIsBad() throws Exception
	{
		new StubPrinter(false);
		assertFalse(on_worker(() -> _ddPrinter.open(StubPrinter.Address)));
		assertEquals("蓝牙连接错误", _ddPrinter.MessageError);
		assertFalse(on_worker(() -> _ddPrinter.open("not an address")));
	}
	
	@Test
	public void closeWithNoLinkWaitsUntilItsDialogIsCancelled() throws Exception
	{
		open();
		// The first close ends the link. The second finds no link, shows a wait dialog and blocks
		// its worker until Back cancels it, and then returns true.
		assertTrue(on_worker(() -> _ddPrinter.close()));
		FutureTask<Boolean> close = new FutureTask<Boolean>(() -> _ddPrinter.close());
		new Thread(close).start();
		idle_until(DDPrinterTest::dialog_showing);
		assertFalse(close.isDone());
		ShadowDialog.getLatestDialog().onBackPressed();
		idle_until(close::isDone);
		assertTrue(close.get(1, TimeUnit.SECONDS));
	}
	
	@Test
	public void destroyStopsTheService() throws Exception
	{
		_ddPrinter.destroy();
		// A fresh BluetoothSPP sees the stopped service because its state is static.
		assertFalse(new BluetoothSPP(_activity).isServiceAvailable());
	}
	
	@Test
	public void aSecondPrinterSharesTheLink() throws Exception
	{
		open();
		// This second printer never opens, yet it reads the state over the link the first one
		// opened; Status 1 yields a single fault line.
		DDPrinter second = new DDPrinter(_activity);
		_printer.Status = 1;
		assertEquals(PrinterState.Error, on_worker(() -> second.get_state(1000)));
		assertEquals("标签缺纸\r\n", second.MessageError);
	}
	
	@Test
	public void printsAPage() throws Exception
	{
		open();
		_ddPrinter.page_creat(70, 30, 1);
		_ddPrinter.draw_line(1, 2, 3, 4.5, 2);
		_ddPrinter.draw_box(0.5, 1, 60, 25, 3);
		_ddPrinter.wait_ms(1);
		_ddPrinter.page_print(DDPrinter.MarkNone);
		// Sizes are 8 dots per mm: 70 x 30 mm gives width 560 and height 240, 4.5 gives 36 and 0.5
		// gives 4. wait_ms sends nothing to the printer.
		assertEquals("! 0 200 200 240 1\r\nPAGE-WIDTH 560\r\nLINE 8 16 24 36 2\r\nBOX 4 8 480 200 3\r\nPRINT\r\n", taken());
	}
	
	@Test
	public void eachMarkSendsItsSenseCommandAndForm() throws Exception
	{
		open();
		_ddPrinter.page_print(DDPrinter.MarkLabel);
		assertEquals("GAP-SENSE\r\nFORM\r\nPRINT\r\n", taken());
		_ddPrinter.page_print(DDPrinter.MarkLeft);
		assertEquals("BAR-SENSE-LEFT\r\nFORM\r\nPRINT\r\n", taken());
		_ddPrinter.page_print(DDPrinter.MarkRight);
		assertEquals("BAR-SENSE\r\nFORM\r\nPRINT\r\n", taken());
	}
	
	// Checks a CG or VCG command: its header, then width * height bytes with some bits set.
	private void assert_bitmap_command(String command) throws Exception
	{
		byte data[] = _printer.take();
		// The header ends at a double space; header[1] x header[2] is the byte count of the data,
		// and 8 16 is the 1 mm, 2 mm position.
		String header[] = new String(data, "GBK").split("  ", 2)[0].split(" ");
		assertEquals(command, header[0]);
		assertEquals("8", header[3]);
		assertEquals("16", header[4]);
		int headerLength = String.join(" ", header).length() + 2;
		int bytes = Integer.parseInt(header[1]) * Integer.parseInt(header[2]);
		assertEquals(headerLength + bytes, data.length);
		int set = 0;
		for(int i = headerLength; i < data.length; i++)
			set |= data[i];
		assertTrue(set != 0);
	}
	
	@Test
	public void drawsTextInAPhoneFont() throws Exception
	{
		open();
		_ddPrinter.set_font_style(FontName.FontSerif, DDPrinter.StyleBlod);
		_ddPrinter.draw_text(1, 2, 24, "AB", 0);
		assert_bitmap_command("CG");
		_ddPrinter.draw_text(1, 2, 24, "AB", 90);
		assert_bitmap_command("VCG");
		// Text wider than the 576-dot head, or taller than the 300-dot canvas, is cut to fit.
		_ddPrinter.draw_text(1, 2, 24, "ABCDEFGHIJKLMNOPQRSTUVWXYZ".repeat(3), 0);
		assert_bitmap_command("CG");
		_ddPrinter.draw_text(1, 2, 300, "AB", 0);
		assert_bitmap_command("CG");
	}
	
	@Test
	public void drawsTextInAPrinterFont() throws Exception
	{
		open();
		// Size 36 in the 24x24 font gives SETMAG 2 2, and 90 degrees gives T90. SETMAG 0 0 is sent
		// after the text.
		_ddPrinter.set_font_style(FontName.FontLocal_GBK24x24, DDPrinter.StyleBlod);
		_ddPrinter.draw_text(1, 2, 36, "标签", 90);
		assertEquals("SETBOLD 1\r\nSETMAG 2 2\r\nT90 56 0 8 16 标签\r\nSETMAG 0 0\r\n", taken());
	}
	
	@Test
	public void printerFontsSetBoldAndMagnification() throws Exception
	{
		open();
		// A printer font sends SETBOLD at once: 1 for bold italic, 0 for italic alone.
		_ddPrinter.set_font_style(FontName.FontLocal_GBK16x16, DDPrinter.StyleBlodItalic);
		assertEquals("SETBOLD 1\r\n", taken());
		_ddPrinter.set_font_style(FontName.FontLocal_GBK16x16, DDPrinter.StyleItalic);
		_ddPrinter.draw_text(1, 2, 24, "A", 0);
		assertEquals("SETBOLD 0\r\nSETMAG 1 1\r\nT 55 0 8 16 A\r\nSETMAG 0 0\r\n", taken());
		_ddPrinter.set_font_style(FontName.FontLocal_GBK24x24, DDPrinter.StyleNormal);
		_ddPrinter.draw_text(1, 2, 24, "A", 180);
		assertEquals("SETBOLD 0\r\nSETMAG 1 1\r\nT180 56 0 8 16 A\r\nSETMAG 0 0\r\n", taken());
	}
	
	@Test
	public void drawsBarcodesRotatedAndCapped() throws Exception
	{
		open();
		_ddPrinter.draw_barcode1d(1, 2, DDPrinter.BarcodeCODE128, 2, 50, "123", false);
		_ddPrinter.draw_barcode1d(1, 2, DDPrinter.BarcodeEAN13, 2, 50, "123", true);
		_ddPrinter.draw_barcode_PDF417(1, 2, 5, 7, 4, 1, "abc", true);
		_ddPrinter.draw_barcode_QRcode(1, 2, 11, "abc", false);
		// The last flag picks VB over B. PDF-417 widths 5 and 7 go out as 4 and 6, and QR size 11
		// goes out as U 10.
		assertEquals("B 128 2 1 50 8 16 123\r\nVB EAN13 2 1 50 8 16 123\r\n"
				+ "VB PDF-417 8 16 XD 4 YD 6 C 4 S 1\r\n abc\r\n ENDPDF\r\nB QR 8 16 M 2 U 10 MA,abc\r\n ENDQR\r\n", taken());
	}
	
	@Test
	public void drawsABitmap() throws Exception
	{
		open();
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 1, Color.BLACK);
		_ddPrinter.draw_bitmap(1, 2, bitmap, false);
		// 10 pixels round up to 2 bytes per row over 2 rows. Pixel (0,0) is 0x80 in the first
		// byte; pixel (9,1) is 0x40 in the last byte.
		byte expected[] = "CG 2 2 8 16  \u0080\0\0\u0040".getBytes("ISO-8859-1");
		assertArrayEquals(expected, _printer.take());
	}
	
	@Test
	public void dropsABitmapWiderThan575() throws Exception
	{
		open();
		_ddPrinter.draw_bitmap(1, 2, Bitmap.createBitmap(576, 1, Bitmap.Config.ARGB_8888), true);
		// A 576-pixel-wide bitmap sends nothing at all.
		assertEquals(0, _printer.take().length);
	}
	
	@Test
	public void movesPaperAndSelectsTheHead() throws Exception
	{
		open();
		_ddPrinter.goto_mark_left();
		_ddPrinter.goto_mark_right();
		_ddPrinter.goto_mark_label();
		_ddPrinter.set_head_active(3);
		// Raw control bytes in call order, with no CR LF between them.
		assertArrayEquals(new byte[]{0x0c, 0x0e, 0x1d, 0x0c, 0x1d, (byte)0x98, 1}, _printer.take());
	}
	
	@Test
	public void stateIsNomalForStatus0() throws Exception
	{
		open();
		assertEquals(PrinterState.Nomal, on_worker(() -> _ddPrinter.get_state(1000)));
	}
	
	@Test
	public void stateListsTheFaultsOfTheStatusBits() throws Exception
	{
		open();
		// 0x77 sets six bits, and MessageError lists six fault lines, each ending in CR LF.
		_printer.Status = 0x77;
		assertEquals(PrinterState.Error, on_worker(() -> _ddPrinter.get_state(1000)));
		assertEquals("标签缺纸\r\n标签纸仓盖开\r\n标签机芯过热\r\n票据缺纸\r\n票据纸仓盖开\r\n票据机芯过热\r\n",
				_ddPrinter.MessageError);
	}
	
	@Test
	public void stateIsErrorWhenThePrinterNeverAnswers() throws Exception
	{
		open();
		// With Status null no answer comes, so get_state(200) times out.
		_printer.Status = null;
		assertEquals(PrinterState.Error, on_worker(() -> _ddPrinter.get_state(200)));
		assertEquals("读取超时", _ddPrinter.MessageError);
	}
	
	@Test
	public void printfLcdShowsAToast()
	{
		// Called from the UI thread, so no worker is needed to see the toast.
		_ddPrinter.printf_lcd("已打印");
		assertEquals("已打印", ShadowToast.getTextOfLatestToast());
	}
}
