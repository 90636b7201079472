/*
 * Drives a label and receipt printer over a Bluetooth serial link by turning drawing calls into
 * text commands and raw byte sequences. A caller creates the object, calls open with a device
 * address, builds a page with page_creat, draws with the draw_ methods, then sends the page with
 * page_print. Coordinates are doubles scaled by 8 and truncated to int dots. Connection events and
 * status replies come back on listener callbacks, which post messages to handlerDialog; it closes
 * whichever modal dialog the calling method showed and sets _printerState and MessageError. Text
 * uses either a printer-resident font (_fontID of 55 or 56) or a bitmap rendered on the phone
 * (_fontID of -1).
 */
package asp.lib.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import asp.lib.bt.BluetoothSPP;

import java.io.UnsupportedEncodingException;

public class DDPrinter
{
	public enum PrinterState
	{
		Nomal,
		Error
	}
	
	public enum FontName
	{
		FontLocal_GBK24x24,
		FontLocal_GBK16x16,
		FontDefault,
		FontCustom,
		FontSerif,
		FontSans,
		FontMonospace
	};
	
	public static final String Version = "1.1.9";
	
	//bt
	private BluetoothSPP _btSpp;
	private String PrinterAddress;
	
	//lcd
	private BlockDialog _dialogConnect;
	private BlockDialog _dialogClose;
	private BlockDialog _dialogWait;
	
	private Paint _paint;
	private int _fontID;
	private int _fontSizeMax;
	private byte _bufReceive[];
	/**
	 * Set only by get_state and cleared by the data listener or a connection failure, so incoming
	 * data is copied into _bufReceive only while a status reply is awaited.
	 */
	private boolean _waitResponse;
	
	private PrinterState _printerState;
	
	//const
	public static final String BarcodeCODE39 = "39";
	public static final String BarcodeCODE93 = "93";
	public static final String BarcodeCODE128 = "128";
	public static final String BarcodeCODABAR = "CODABAR";
	public static final String BarcodeEAN8 = "EAN8";
	public static final String BarcodeEAN13 = "EAN13";
	public static final String BarcodeUPCA = "UPCA";
	public static final String BarcodeUPCE = "UPCE";
	public static final String BarcodeITF = "ITF";
	
	public static final String BarcodeQRCODE = "QRCODE";
	public static final String BarcodePDF417 = "PDF417";
	public static final String BarcodeDATAMATRIX = "DATAMATRIX";
	
	public static int MarkNone = 0;
	public static int MarkLabel = 1;
	public static int MarkLeft = 2;
	public static int MarkRight = 3;
	
	public static int StyleBlod = 1;
	public static int StyleItalic = 2;
	public static int StyleNormal = 0;
	public static int StyleBlodItalic = 3;
	
	private Context _context;
	
	//Handler
	private final int _msgConnect = 0;
	private final int _msgClose = 1;
	private final int _msgWait = 2;
	private final int _msgError = 3;
	
	public String MessageError = "";
	
	/**
	 * The context must be an Activity, since each dialog constructor casts it; any other Context
	 * throws ClassCastException. The Bluetooth service is set up here, so the object is ready for
	 * open right after construction.
	 */
	public DDPrinter(Context context)
	{
		_context = context;
		_waitResponse = false;
		_dialogConnect = new BlockDialog((Activity) context);
		_dialogClose = new BlockDialog((Activity) context);
		_dialogWait = new BlockDialog((Activity) context);
		_paint =new Paint();
		_paint.setColor(Color.BLACK);
		_paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));
		_fontID = -1;
		_bufReceive = new byte[128];
		spp_create();
	}
	
	public void onDestroy()
	{
	
	}
	
	public void destroy()
	{
		if(_btSpp != null)
			_btSpp.stopService();
		this.onDestroy();
	}
	

	/**
	 * Registers both listeners before starting the service, so no early connection event is
	 * missed. startService runs only when no service is available yet.
	 */
	public void spp_create()
	{
		_btSpp = new BluetoothSPP(_context);		
		_btSpp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
			public void onDataReceived(byte[] data, String message) 
			{
				if(_waitResponse == true)
				{
					// Clears the whole buffer first; a reply longer than 128 bytes is then not
					// copied and the buffer stays all zero, so get_state reads 0 and reports
					// Nomal.
					for (int i = 0; i < 128; i++) 
					{
						_bufReceive[i] = 0;
					}
					if(data.length <= 128)
					{
						System.arraycopy(data,0,_bufReceive,0, data.length);
					}
					_waitResponse = false;
					Message msg = new Message();
					msg.what = _msgWait;
					handlerDialog.sendMessage(msg); 	
				}
				
			}
		    });
	
		    _btSpp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener()
		    {
			public void onDeviceConnected(String name, String address)
			{
				Log.d("long", "connect connected");
				Message msg = new Message();
				msg.what = _msgConnect;
				handlerDialog.sendMessage(msg); 	
			}
	
			public void onDeviceDisconnected() 
			{
				Log.d("long", "connect disconnect");
				Message msg = new Message();
				msg.what = _msgClose;
				handlerDialog.sendMessage(msg); 	
			}

			public void onDeviceConnectionFailed()
			{
				_waitResponse = false;
				Log.d("long", "connect error");
				Message msg = new Message();
				msg.what = _msgError;
				handlerDialog.sendMessage(msg); 	
			}
		    });
		    
		if(_btSpp.isServiceAvailable() == false)
		{
			_btSpp.setupService();
			_btSpp.startService(false);
		}
	}
	
	
	/**
	 * Returns the service state read after show_dialog returns; the handler closes that dialog on
	 * a connect or error message.
	 */
	public boolean open(String addr)
	{
		PrinterAddress = addr;
		_btSpp.connect(PrinterAddress);
		_dialogConnect.show_dialog();
		
		// service state 3: connected
		if(_btSpp.getServiceState() == 3)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	/**
	 * The close dialog is shown even when no link was open, and true is returned whenever the
	 * state is not 3 afterwards.
	 */
	public boolean close()
	{
		if(_btSpp.getServiceState() == 3)
		{
			_btSpp.disconnect();
		}
		
		_dialogClose.show_dialog();
			
		if(_btSpp.getServiceState() != 3)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	public void set_head_active(int index)
	{
		// Only the parity of index is sent: 3 sends 1, 4 sends 0, and a negative odd index gives
		// -1, sent as byte 0xFF.
		int head = index % 2;
		byte buf[] = new byte[3];
		buf[0] = 0x1d;
		buf[1] = (byte)0x98;
		buf[2] = (byte)head;
		send_byte(buf, 3);
	}
	
	public void page_creat(double width, double height, int count)
	{
		// Height and width are scaled by 8, so a 50 by 30 page sends a height of 240 and a
		// PAGE-WIDTH of 400; count is passed through unchanged.
		send_str(String.format("! 0 200 200 %d %d\r\n", (int)(height*8.0f),count));
    	send_str(String.format("PAGE-WIDTH %d\r\n", (int)(width*8.0f)));
	}
	
	/**
	 * MarkNone sends only PRINT. MarkLabel, MarkLeft and MarkRight each send their sense command
	 * and then FORM; any value above 3 sends FORM without a sense command.
	 */
	public void page_print(int mark)
	{
		if(mark == MarkLeft)
			send_str("BAR-SENSE-LEFT\r\n");
		else if(mark == MarkRight)
			send_str("BAR-SENSE\r\n");
		else if(mark == MarkLabel)
			send_str("GAP-SENSE\r\n");
		
		if(mark > MarkNone)
			send_str("FORM\r\n");
		send_str("PRINT\r\n");
	}
	
	public void set_font_file(FontName fontName, String path)
	{
		// Only FontCustom loads the asset; other names are ignored. The typeface loaded here stays
		// on _paint only until set_font_style picks a font, since that method replaces the
		// typeface for FontCustom too.
		if(fontName == FontName.FontCustom)
		{
			_paint.setTypeface(Typeface.createFromAsset(_context.getAssets(),path));
		}
	}
	
	public void set_font_style(FontName fontName, int style)
	{
		switch(fontName)
		{
		case FontDefault:
			_paint.setTypeface(Typeface.create(Typeface.DEFAULT,style));
			_fontID = -1;
			break;
		case FontSerif:
			_paint.setTypeface(Typeface.create(Typeface.SERIF,style));
			_fontID = -1;
			break;
		case FontSans:
			_paint.setTypeface(Typeface.create(Typeface.SANS_SERIF,style));
			_fontID = -1;
			break;
		case FontMonospace:
			_paint.setTypeface(Typeface.create(Typeface.MONOSPACE,style));
			_fontID = -1;
			break;
		// Printer-resident fonts keep _paint unchanged and send the bold flag to the printer at
		// once; italic has no effect on them.
		case FontLocal_GBK24x24:
			_fontID = 56;
			_fontSizeMax = 1;
			if(StyleBlod == style || StyleBlodItalic == style)
			{
				send_str("SETBOLD 1\r\n");
			}
			else
			{
				send_str("SETBOLD 0\r\n");
			}
			break;
		case FontLocal_GBK16x16:
			_fontID = 55;
			_fontSizeMax = 1;
			if(StyleBlod == style || StyleBlodItalic == style)
			{
				send_str("SETBOLD 1\r\n");
			}
			else
			{
				send_str("SETBOLD 0\r\n");
			}
			break;
		case FontCustom:
		default:
			_paint.setTypeface(Typeface.create(Typeface.DEFAULT,style));
			_fontID = -1;
			break;
		}
	}
	
	public void draw_text(double x, double y, int size, String str, int rotate)
	{
		int mag;
		String rotateStr = "";
		if(rotate == 90)
			rotateStr = "90";
		else if(rotate == 180)
			rotateStr = "180";
		else if(rotate == 270)
			rotateStr = "270";
		
		// With no resident font, the text is rendered to a bitmap and sent as a CG block. Any
		// positive rotate value becomes the V prefix, so 90, 180 and 270 all give the same
		// rotation.
		if(_fontID < 0)
		{
			if(rotate > 0)
				rotateStr = "V";
			else
				rotateStr = "";
			Bitmap bmpSrc = get_text_image(size,str);
			int frameWidth = bmpSrc.getWidth()/8;
			int frameHeight = bmpSrc.getHeight();
			send_str(String.format("%sCG %d %d %d %d ", rotateStr,frameWidth,frameHeight,
																(int)(x*8.0f),(int)(y*8.0f)));
			// A single space separates the header from the raw bitmap bytes.
			send_byte((byte)' ');
			byte bmpSend[] = new byte[frameWidth*frameHeight+1];
			for (int i = 0; i < frameWidth*frameHeight; i++) 
			{
				bmpSend[i] = 0x00;
			}
			for (int line = 0; line < frameHeight; line++) 
			{
				for (int dot = 0; dot < bmpSrc.getWidth(); dot++) 
				{
					if(bmpSrc.getPixel(dot, line) == Color.BLACK)
						bmpSend[line*frameWidth + dot/8] |= 1 << (7-(dot-8*(dot/8))); 
				}
			}
			send_byte(bmpSend,frameWidth*frameHeight);
		}
		else
		{
			// The magnification comes from integer division of the requested size: font 56 at size
			// 24 gives (24-12)/24+1 = 1, at size 48 gives 2; font 55 at size 16 gives 0, at size
			// 32 gives 1. Magnification is reset to 0 after the text so later commands keep the
			// default scale.
			if(_fontID == 56)
			{
				mag = (size - 12)/24 + 1;
				Log.d("long", String.format("fontSize %d: size %d ",size,mag));
			}
			else if(_fontID == 55)
			{
				mag = (size - 8)/16;
			}
			else
				mag = 0;
			send_str(String.format("SETMAG %d %d\r\n", mag,mag));
			send_str(String.format("T%s %d %d %d %d %s\r\n", rotateStr,_fontID,0,(int)(x*8.0f),(int)(y*8.0f),str));
			send_str(String.format("SETMAG %d %d\r\n", 0,0));
		}
	}
	
	public void draw_barcode1d(double x, double y, String type, int width, int height, String str, boolean rotate)
	{
		String rotateStr = "B";
		if(rotate)
			rotateStr = "VB";
		// width is the narrow bar width and height the bar height in dots, passed unscaled; only x
		// and y are scaled by 8.
		send_str(String.format("%s %s %d 1 %d %d %d %s\r\n", rotateStr,type,width,height,(int)(x*8.0f),(int)(y*8.0f),str));
	}
	
	
	public void draw_barcode_PDF417(double x, double y,int pointWidth,int pointHeight, int columns, int levelError, String str, boolean rotate)
	{
		// Only upper limits are applied; zero or negative module sizes and any columns or
		// levelError values are sent as given.
		if(pointWidth > 4)
			pointWidth = 4;
		if(pointHeight > 6)
			pointHeight = 6;
		String rotateStr = "B";
		if(rotate)
			rotateStr = "VB";
		send_str(String.format("%s PDF-417 %d %d XD %d YD %d C %d S %d\r\n %s\r\n ENDPDF\r\n", 
				rotateStr,(int)(x*8.0f),(int)(y*8.0f),pointWidth,pointHeight,columns,levelError,  str));	
	}
	
	public void draw_barcode_QRcode(double x, double y, int width,String str, boolean rotate)
	{
		if(width > 10)
			width = 10;
		String rotateStr = "B";
		if(rotate)
			rotateStr = "VB";
		// The fixed 2 is always sent with the QR command; width is capped at 10 but not bounded
		// below.
		send_str(String.format("%s QR %d %d M %d U %d MA,%s\r\n ENDQR\r\n", rotateStr,(int)(x*8.0f),(int)(y*8.0f), 2,width,
				 str));	
	}
	
	public void draw_bitmap(double x, double y, Bitmap bitmap, boolean rotate)
	{
		// Bitmaps wider than 575 pixels are dropped silently, with no command sent.
		if(bitmap.getWidth() > 575)
			return;
		String rotateStr = "CG";
		if(rotate)
			rotateStr = "VCG";
		
		// The converted copy has a width padded to a multiple of 8 with white, so frameWidth
		// counts whole bytes per row.
		Bitmap bmpSrc = bitmap_converter(bitmap);
		int frameWidth = bmpSrc.getWidth()/8;
		int frameHeight = bmpSrc.getHeight();
		send_str(String.format("%s %d %d %d %d ", rotateStr,frameWidth,frameHeight,
															(int)(x*8.0f),(int)(y*8.0f)));
		send_byte((byte)' ');
		byte bmpSend[] = new byte[frameWidth*frameHeight+1];
		for (int i = 0; i < frameWidth*frameHeight; i++) 
		{
			bmpSend[i] = 0x00;
		}
		for (int line = 0; line < frameHeight; line++) 
		{
			for (int dot = 0; dot < bmpSrc.getWidth(); dot++) 
			{
				// Marks a pixel black when its brightness, the sum of its channels, is at most light gray's.
				int pixel = bmpSrc.getPixel(dot, line);
				// With light gray at 204 per channel the limit is 612, so a pixel of 200,200,200
				// (sum 600) prints black and 210,210,210 (sum 630) stays blank.
				if(Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) <= 3 * Color.red(Color.LTGRAY))
					bmpSend[line*frameWidth + dot/8] |= 1 << (7-(dot-8*(dot/8))); 
			}
		}
		send_byte(bmpSend,frameWidth*frameHeight);
	}
	
	public void draw_line(double x1,double y1,double x2,double y2,int width)
	{
		send_str(String.format("LINE %d %d %d %d %d\r\n", 
		(int)(x1*8.0f),(int)(y1*8.0f),(int)(x2*8.0f),(int)(y2*8.0f),width));
	}
	
	public void draw_box(double x1,double y1,double x2,double y2,int width)
	{
		send_str(String.format("BOX %d %d %d %d %d\r\n", 
		(int)(x1*8.0f),(int)(y1*8.0f),(int)(x2*8.0f),(int)(y2*8.0f),width));
	}

	
	public void goto_mark_left()
	{
		send_byte((byte)0x0c);
	}
	
	public void goto_mark_right()
	{
		send_byte((byte)0x0e);
	}
	
	public void goto_mark_label()
	{
		byte value[] =new byte[2];
		value[0] = 0x1d;
		value[1] = 0x0c;
		send_byte(value);
	}
	
	/**
	 * Created without a looper argument, so it needs a thread with a Looper, and the timeout runs
	 * on the thread that built this object.
	 */
	Handler timerHandler = new Handler();
	
	Runnable timeoutRunnable=new Runnable() 
	{
        @Override
        public void run() 
        {
        	// Marks the read as failed and closes the wait dialog, so get_state returns Error with
        	// a fixed message.
        	Message msg = new Message();
        	msg.what = _msgWait;
        	_printerState = PrinterState.Error;
        	MessageError = "读取超时";
        	handlerDialog.sendMessage(msg); 	
        }
    };
	
    /**
     * Sends a two-byte status request, arms the timeout and shows the wait dialog; the reply or
     * the timeout closes it. The timeout is removed after the dialog returns, so a late timeout
     * cannot overwrite a later call's state.
     */
    public PrinterState get_state(int timeOut)
	{
		_printerState = PrinterState.Nomal;
		byte buf[] =new byte[3];
		buf[0] = 0x1d;
		buf[1] = (byte)0x99;
		_waitResponse = true;
		send_byte(buf, 2);
		timerHandler.postDelayed(timeoutRunnable,timeOut);
		_dialogWait.show_dialog();	
		timerHandler.removeCallbacks(timeoutRunnable);
		if(_printerState == PrinterState.Error)
			return _printerState;
		else
		{
			// The third reply byte holds status bits; each set bit among 1, 2, 4, 16, 32 and 64
			// appends one line to MessageError, so a value of 3 gives two lines. A value with only
			// bit 8 set, or a negative byte, leaves the state Nomal.
			byte value = _bufReceive[2];
			if(value > 0)
			{
				//打印机故障
				_printerState = PrinterState.Error;
				MessageError = "";
				if((value & 1) > 0)
					MessageError += "标签缺纸\r\n";
				if ((value & 2) > 0)
					MessageError += "标签纸仓盖开\r\n";
				if ((value & 4) > 0)
					MessageError += "标签机芯过热\r\n";
				if ((value & 16) > 0)
					MessageError += "票据缺纸\r\n";
				if ((value & 32) > 0)
					MessageError += "票据纸仓盖开\r\n";
				if ((value & 64) > 0)
					MessageError += "票据机芯过热\r\n";
			}
			return _printerState;
		}
	}    
	
    
    
    private Bitmap get_text_image(int size,String str)
	{
		// The canvas is fixed at 576 by 300 dots; the text is drawn with its baseline at y = size
		// so glyphs sit inside the canvas.
		Bitmap bmp = Bitmap.createBitmap(576, 300, Bitmap.Config.RGB_565);   
		Canvas canvas = new Canvas(bmp);   
		canvas.drawColor(Color.WHITE);
		_paint.setColor(Color.BLACK);
		_paint.setTextSize(size); 
		Rect bound=new Rect();
		_paint.getTextBounds(str, 0, str.length(), bound);
		// Rounds up to whole bytes: a text bound 13 dots wide gives 16.
		int frameWidth = (bound.width() + 7)/8*8;
		canvas.drawText(str, 0, size, _paint);
		// The crop is frameWidth wide, cut to the 576-dot canvas; what does not fit is not printed.
		// The height is measured from the drawn baseline, cut to the canvas too.
		return Bitmap.createBitmap(bmp, 0, 0, Math.min(frameWidth, bmp.getWidth()),
				Math.min(bound.height() - bound.top, bmp.getHeight()));
	}
	
    private Bitmap bitmap_converter(Bitmap bmpSrc)
    {
    	// A 13-pixel-wide source gives a 16-pixel frame whose last 3 columns stay white.
    	int frameWidth = (bmpSrc.getWidth() + 7)/8*8;
    	Bitmap bmpFinal = Bitmap.createBitmap(frameWidth, bmpSrc.getHeight(), Bitmap.Config.RGB_565); 
		Canvas canvasTemp = new Canvas(bmpFinal);   
		canvasTemp.drawColor(Color.WHITE);
		canvasTemp.drawBitmap(bmpSrc, 0,0,_paint);
		return bmpFinal;
    }
	
	private void send_str(String str)
	{
		try 
		{
			// Text is encoded as GBK so Chinese characters reach the printer; if the charset is
			// unavailable the stack trace is printed and nothing is sent.
			_btSpp.send(str.getBytes("GBK"), false);
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	private void send_byte(byte[] buf,int length)
	{
		// Sends only the first length bytes; a length above buf.length makes arraycopy throw
		// IndexOutOfBoundsException.
		byte tmpBuf[] =new byte[length];
		System.arraycopy(buf,0,tmpBuf,0, length);
		_btSpp.send(tmpBuf, false);
	}
	
	private void send_byte(byte[] buf)
	{
		_btSpp.send(buf, false);
	}
	
	private void send_byte(byte value)
	{
		byte tmpBuf[] =new byte[1];
		tmpBuf[0] = value;
		_btSpp.send(tmpBuf, false);
	}	
	
	public void wait_ms(int time)
	{
		try 
		{  
			// An interruption ends the wait early and is swallowed, so the thread's interrupt flag
			// is left cleared.
			Thread.sleep(time);     
		} 
		catch (InterruptedException e){}
	}
	
	/**
	 * Runs on the looper of the constructing thread, so the listener callbacks reach the dialogs
	 * through messages rather than calling them directly.
	 */
	private Handler handlerDialog = new Handler() 
	{
		public void handleMessage(Message msg)
		{   
			switch (msg.what) 
			{
			case _msgConnect:
				_printerState = PrinterState.Nomal;
				if(_dialogConnect.isShowing())
					_dialogConnect.close();
				break;
			case _msgClose:
				_printerState = PrinterState.Nomal;
				if(_dialogClose.isShowing())
					_dialogClose.close();
				break;
			case _msgWait:
				if(_dialogWait.isShowing())
					_dialogWait.close();
				break;
			case _msgError:
				// An error closes every open dialog, because the failure can occur during open,
				// close or get_state.
				if(_dialogConnect.isShowing())
					_dialogConnect.close();
				if(_dialogClose.isShowing())
					_dialogClose.close();
				if(_dialogWait.isShowing())
					_dialogWait.close();
				_printerState = PrinterState.Error;
				MessageError = "蓝牙连接错误";
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public void printf_lcd(String str)
	{
		Toast.makeText(_context, str, Toast.LENGTH_SHORT).show();
	}
}
