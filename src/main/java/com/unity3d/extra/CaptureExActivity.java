/*
 * Barcode scan screen built on the library's capture activity: each decoded text goes to
 * ScanInterface.QueryResultValidate, and its callback drives two inner helpers. On success, keys
 * in the extra JSON can raise the scanned card's image to full screen behind a fading cover
 * (CaptureScan) and queue reward popups (CaptureSuccess). The popups show one at a time, and when
 * the queue runs out the thumbnail shrinks back over one second, after which a RESTART_PREVIEW
 * message resumes scanning. On failure a banner shows the returned content, and the same restart
 * follows it.
 */
package com.unity3d.extra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.android.CaptureActivityHandler;
import com.yzq.zxinglibrary.handler.QueryResultCallback;
import com.yzq.zxinglibrary.view.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CaptureExActivity extends CaptureActivity
{
	private static final String TAG = CaptureExActivity.class.getSimpleName();

	private CaptureScan captureScan;
	private CaptureSuccess captureSuccess;

	private RelativeLayout capture_scan;
	private ConstraintLayout capture_exist;
	private TextView exist_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the value is already set while the base class's
		// onCreate runs.
		ratio = 0.25f;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);

		// Fills the inherited fields previewView, viewfinderView, backIv and tips from this
		// layout.
		initView();

		capture_scan = findViewById(R.id.capture_scan);
		capture_scan.setVisibility(View.VISIBLE);

		capture_exist = findViewById(R.id.capture_exist);
		capture_exist.setVisibility(View.INVISIBLE);

		exist_txt = findViewById(R.id.exist_txt);

		captureScan = new CaptureScan();
		captureScan.onCreate(savedInstanceState);
		captureSuccess = new CaptureSuccess();
		captureSuccess.onCreate(savedInstanceState);
	}

	private void initView()
	{
		Intent intent = getIntent();

		previewView = findViewById(R.id.preview_view);
		viewfinderView = findViewById(R.id.viewfinder_view);
		viewfinderView.setZxingConfig(config);

		//返回
		backIv = findViewById(R.id.backIv);
		// Optional extra: a Base64-encoded image replaces the back button's icon; without it the
		// layout's icon stays.
		if (intent.hasExtra("backImg")) {
			String base64Data = intent.getStringExtra("backImg");
			byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			backIv.setImageBitmap(bitmap);
		}
		backIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		tips = findViewById(R.id.scan_tips);
		// Optional extra that replaces the tip text.
		if (intent.hasExtra("title")) {
			tips.setText(intent.getStringExtra("title"));
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		// arg1 0 is what Fall puts on each animation-frame message; the thumbnail then takes the
		// newest params copy, and other messages are ignored here.
		if (msg.arg1 == 0) {
			captureScan.UpdateSize();
		}
	}

	/**
	 * 描述:处理扫码结果，校验后显示获得的内容。
	 */
	@Override
	public void handleDecode(Result rawResult)
	{
		inactivityTimer.onActivity();
		beepManager.playBeepSoundAndVibrate();

		com.yzq.zxinglibrary.handler.ScanInterface.QueryResultValidate(rawResult.getText(), new QueryResultCallback()
		{
			@Override
			public void onValidate(boolean success, boolean realm, String content, String extra)
			{
				if (success) {
					try {
						JSONObject jsonObject = new JSONObject(extra);
						// Each key is optional and handled on its own: card raises the thumbnail,
						// and the others queue popups in the order decorate, cg, title.
						if (jsonObject.has("card")) {
							String img = jsonObject.getJSONObject("card").getString("imgFile");
							captureScan.Raise(img);
						}
						if (jsonObject.has("decorate")) {
							JSONObject decorate = jsonObject.getJSONObject("decorate");
							String frame = decorate.getString("frame");
							String image = decorate.getString("img");
							String name = decorate.getString("name");

							captureSuccess.AddInfo(name, frame, image);
						}
						if (jsonObject.has("cg")) {
							String image = jsonObject.getJSONObject("cg").getString("img");
							// An empty name with a null frame yields an image popup with the frame
							// view hidden.
							captureSuccess.AddInfo("", null, image);
						}
						if (jsonObject.has("title")) {
							String title = jsonObject.getJSONObject("title").getString("name");
							// A title entry has neither frame nor image, so it becomes a text-only
							// popup.
							captureSuccess.AddInfo(title, null, null);
						}

						if (captureSuccess.items.isEmpty()) {
							// With no popup to accept, the thumbnail falls back at once and
							// scanning restarts.
							captureScan.Fall();
						}
						// Show pops the first queued popup; with an empty queue it does nothing,
						// and Fall alone leads back to scanning.
						captureSuccess.Show();
					}
					catch (Exception ex) {
						// Bad JSON or a missing nested key ends here with only a log line, so
						// neither Fall nor Show runs and no restart message is sent.
						Log.d(TAG, ex.getMessage());
					}
				} else {
					// On failure, content is shown as a banner for 3 seconds, then hidden, then
					// RESTART_PREVIEW is sent.
					capture_exist.setVisibility(View.VISIBLE);
					exist_txt.setText(content);

					new Thread(new Runnable()
					{
						public void run()
						{
							try {
								// An interruption is ignored; the banner still hides and the
								// restart message still goes out.
								Thread.sleep(3000);
							} catch (Exception ex) {
							}
							// Visibility is changed on the UI thread, while the restart message is
							// sent straight from this worker thread through handler.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									capture_exist.setVisibility(View.INVISIBLE);
								}
							});

							Message message = handler.obtainMessage();
							message.what = CaptureActivityHandler.RESTART_PREVIEW;
							message.sendToTarget();
						}
					}).start();
				}
			}
		});
	}

	/**
	 * 描述:重新开启相机，并设置预览界面样式。
	 */
	@Override
	public void startPreviewAndDecode()
	{
		// The handler is created once and reused on every later restart.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, cameraManager);
		}
		//重启相机与预览
		handler.restartPreviewAndDecode();
		//提示说明信息
		Rect r = cameraManager.getFramingRect();
		if (r != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tips.getLayoutParams());
			// Tips sit 30 px below the framing rectangle, so a rectangle ending at y 900 gives a
			// top margin of 930; with no rectangle yet, tips keep their position.
			params.topMargin = r.bottom + 30;
			tips.setLayoutParams(params);
		}
	}

	/**
	 * One queued popup; a null frame together with a null image selects the text-only popup.
	 */
	private class GainItem
	{
		public String name;
		public String frame;
		public String image;
	}

	/**
	 * Popup queue: Show removes and displays the head item, and each accept click shows the next;
	 * after the last one the overlay hides and the thumbnail falls back.
	 */
	private class CaptureSuccess implements View.OnClickListener
	{
		private ConstraintLayout layout;
		private ConstraintLayout pop_image;
		private ConstraintLayout pop_text;
		private TextView image_name;
		private ImageView image_frame;
		private ImageView image_icon;
		private ImageView image_accept;

		private TextView text_name;
		private ImageView text_accept;

		private List<GainItem> items = new ArrayList<GainItem>();

		private void onCreate(Bundle bundle)
		{
			layout = findViewById(R.id.capture_success);
			pop_image = findViewById(R.id.pop_image);
			image_name = findViewById(R.id.image_name);
			image_frame = findViewById(R.id.image_frame);
			image_icon = findViewById(R.id.image_icon);
			image_accept = findViewById(R.id.image_accept);
			image_accept.setOnClickListener(this);

			pop_text = findViewById(R.id.pop_text);
			text_name = findViewById(R.id.text_name);
			text_accept = findViewById(R.id.text_accept);
			text_accept.setOnClickListener(this);

			layout.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onClick(View view)
		{
			if (items.size() > 0) {
				Show();
			} else {
				layout.setVisibility(View.INVISIBLE);
				captureScan.Fall();
			}
		}

		public void Show()
		{
			if (items.size() > 0) {
				layout.setVisibility(View.VISIBLE);
				GainItem item = items.get(0);
				items.remove(0);

				// With neither frame nor image the popup is text only; otherwise the image popup
				// is used, and frame only decides whether the frame view shows, since its string
				// is never loaded.
				if (item.frame == null && item.image == null) {
					pop_image.setVisibility(View.INVISIBLE);
					pop_text.setVisibility(View.VISIBLE);
					text_name.setText(item.name);
				} else {
					pop_text.setVisibility(View.INVISIBLE);
					pop_image.setVisibility(View.VISIBLE);
					image_frame.setVisibility((item.frame == null) ? View.INVISIBLE : View.VISIBLE);
					image_name.setText(item.name);

					// image is a file path; decodeFile returns null for an unreadable file, which
					// leaves the icon empty.
					Bitmap bitmap = BitmapFactory.decodeFile(item.image);
					image_icon.setImageBitmap(bitmap);
				}
			}
		}

		public void AddInfo(String name, String frame, String image)
		{
			GainItem item = new GainItem();
			item.name = name;
			item.frame = frame;
			item.image = image;
			items.add(item);
		}
	}

	/**
	 * Thumbnail of the last scanned card: Raise swaps in a new image at full screen and fades a
	 * cover off it, Fall shrinks it back to its layout size and restarts scanning, and a click on
	 * it reopens the popup queue.
	 */
	private class CaptureScan implements View.OnClickListener
	{
		private ImageView lastImg;
		private ImageView cover;

		private RelativeLayout.LayoutParams layoutParams;
		/**
		 * Layout size of the thumbnail, kept as the target size for Fall.
		 */
		private int width = 0;
		private int height = 0;

		private void onCreate(Bundle bundle)
		{
			lastImg = findViewById(R.id.lastImage);
			cover = findViewById(R.id.success_cover);
			lastImg.setOnClickListener(this);

			// Raise changes this copy, Fall replaces it frame by frame, and UpdateSize applies it.
			layoutParams = new RelativeLayout.LayoutParams(lastImg.getLayoutParams());
			width = layoutParams.width;
			height = layoutParams.height;

			Intent intent = getIntent();
			// Without a lastImg extra, the empty path hides the thumbnail.
			String img = intent.hasExtra("lastImg") ? intent.getStringExtra("lastImg") : "";
			Show(img);

			// The cover starts fully transparent and hidden; Raise makes it visible.
			cover.setAlpha(0.0f);
			cover.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onClick(View view)
		{
			captureSuccess.Show();
		}

		private void UpdateSize()
		{
			lastImg.setLayoutParams(layoutParams);
		}

		private void Fall()
		{
			// The start size is whatever Raise left, normally the full display size.
			final int startW = layoutParams.width;
			final int startH = layoutParams.height;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Steps about every 20 ms for 1000 ms, and each step publishes a new params
					// copy and posts a message with arg1 0 for handleMessage to apply.
					final long startTime = System.currentTimeMillis();
					final float time = 1000.0f;
					while (true) {
						long curTime = System.currentTimeMillis() - startTime;

						// Each frame gets a new copy, so the params the view holds never change
						// off the UI thread.
						RelativeLayout.LayoutParams next = new RelativeLayout.LayoutParams(layoutParams);
						next.width = Lerp(startW, width, curTime, time);
						next.height = Lerp(startH, height, curTime, time);
						// topMargin grows as the height shrinks, so the bottom edge stays at
						// startH; shrinking a 1920 px height to 200 ends at topMargin 1720.
						next.topMargin = startH - next.height;
						next.bottomMargin = 0;
						layoutParams = next;

						Message message = handler.obtainMessage();
						message.what = 100;
						message.arg1 = 0;
						message.sendToTarget();

						// Checked after posting, so the last message carries the exact target
						// size, because Lerp returns end once cur reaches total.
						if (curTime >= time)
							break;
						try {
							Thread.sleep(20);
						} catch (Exception e) {
						}
					}

					Message message = handler.obtainMessage();
					message.what = CaptureActivityHandler.RESTART_PREVIEW;
					message.sendToTarget();
				}
			}).start();
		}

		private void Raise(String img)
		{
			Show(img);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Full display size in pixels, applied at once on the calling thread.
			layoutParams.width = dm.widthPixels;
			layoutParams.height = dm.heightPixels;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			lastImg.setLayoutParams(layoutParams);

			cover.setVisibility(View.VISIBLE);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final long startTime = System.currentTimeMillis();
					final float time = 1000.0f;
					while (true) {
						long curTime = System.currentTimeMillis() - startTime;
						if (curTime >= time)
							break;
						// Alpha falls linearly from 1 to 0, so at 250 ms it is 0.75; the loop
						// exits before posting 0, and the cover is hidden instead.
						final float alpha = 1.0f - curTime / time;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								cover.setAlpha(alpha);
							}
						});
						try {
							Thread.sleep(20);
						} catch (Exception e) {
						}
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							cover.setVisibility(View.INVISIBLE);
						}
					});
				}
			}).start();
		}

		private void Show(String img)
		{
			// img must not be null: an empty path hides the thumbnail, and a file that fails to
			// decode shows a dark gray fill.
			if (img.length() == 0) {
				lastImg.setVisibility(View.INVISIBLE);
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(img);
				if (bitmap != null) {
					lastImg.setImageBitmap(bitmap);
				} else {
					lastImg.setImageResource(android.R.color.darker_gray);
				}
				lastImg.setVisibility(View.VISIBLE);
			}
		}

		private int Lerp(int begin, int end, float cur, float total)
		{
			if (cur >= total)
				return end;
			else if (cur <= 0.0f)
				return begin;
			// Linear interpolation truncated to int: begin 1080, end 240, cur 500 of 1000 gives
			// 1080 - 840 * 0.5 = 660, and cur outside 0..total is clamped to the ends.
			return (int) (begin + (end - begin) * cur / total);
		}
	}

}
