/*
 * Bridges a host Activity to the system gallery and camera apps through static state. Init stores
 * the Activity that every other call relies on, and UnInit clears it. SelectPicture and
 * TakePicture remember one CameraCaptureListener and launch a pick or capture activity with
 * distinct request codes. OnPictureReady or SendBase64EncodedImage later hands a result to that
 * listener once and then clears it, so each launch gets at most one callback. getAllPhotoInfo and
 * SavePictureToGallery work through the media store directly.
 */
package com.unity3d.extra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class AlbumInterface {
	/**
	 * Request codes passed to startActivityForResult, so the result of a capture and the result of
	 * a gallery pick can be told apart.
	 */
	public static final int PHOTOHRAPH = 2;// 拍照
	public static final int PHOTO_REQUEST_CODE = 1;// 相册
	public static final int NONE = 0;
	private static final String TAG = "AlbumInterface";
	/**
	 * Set by Init. Every method that reaches it throws NullPointerException before Init has run or
	 * after UnInit.
	 */
	private static Activity activity;
	/**
	 * Holds the listener of the most recent SelectPicture or TakePicture call; a second launch
	 * before a result arrives replaces the first listener.
	 */
	private static CameraCaptureListener listener;

	public static void Init(Activity activity) {
		AlbumInterface.activity = activity;
	}

	public static void UnInit() {
		AlbumInterface.activity = null;
	}

	/**
	 * Lists every JPEG or PNG image in external storage as "bucketId:bucketName:path" strings, in
	 * ascending DATE_MODIFIED order. The resolver is fetched outside the try block, so a missing
	 * Activity throws to the caller.
	 */
	public static String[] getAllPhotoInfo() {
		// 得到一个内容处理者
		ContentResolver resolver = activity.getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		List<String> fileList = new ArrayList<String>();
		String[] columns = new String[] { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.PICASA_ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DISPLAY_NAME,
				MediaStore.Images.ImageColumns.TITLE,
				MediaStore.Images.ImageColumns.SIZE,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC };
		// Any exception, including a null cursor, is logged and swallowed, so the caller gets the
		// entries gathered so far, possibly none.
		try {
			Cursor cursor = resolver.query(
					uri,
					columns,
					MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
					new String[] { "image/jpeg", "image/png" },
					MediaStore.Images.Media.DATE_MODIFIED);

			// 对于这种数据查询 都是返回一个游标
			while (cursor.moveToNext()) {
				// 通过游标获取到 图片的所有信息，对于我们不想要的图片信息，我们可以 过滤掉

				String _id = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				String bucket_id = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
				String picasa_id = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.PICASA_ID));
				String name = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA));// 图片的文件路径
				String display_name = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				String title = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
				String size = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
				String bucket_display_name = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
				String thumb_magic = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC));

				// Only these three fields reach the result, joined by colons in this order, with
				// the file path last.
				fileList.add(bucket_id + ":" + bucket_display_name + ":" + name);

			}
			cursor.close();

		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}

		return fileList.toArray(new String[0]);
	}

	/**
	 * Copies the image at imagePath into the media store and titles it with its file name, which
	 * is the text after the last '/'. A path with no '/' gives lastIndexOf -1, plus 1 is 0, so the
	 * whole string is used. The method then resolves the stored copy's file path, asks the media
	 * scanner to index it and returns it. Returns "" when the source file cannot be opened.
	 */
	public static String SavePictureToGallery(String imagePath) {
		String fileName = imagePath.substring(imagePath.lastIndexOf('/') + 1);
		try {
			String res = MediaStore.Images.Media.insertImage(
					activity.getContentResolver(), imagePath, fileName, null);
			// insertImage returns a content URI string, and the DATA column of that row gives the
			// on-disk path of the new copy.
			Uri uri = Uri.parse(res);
			String name = getRealPathFromURI(uri, activity);
			File file = new File(name);
			updatePhotoMedia(file, activity);

			return name;
		} catch (FileNotFoundException e) {
			Log.e(TAG,
					String.format("Failed to save \"%s\" to gallery", imagePath));
			return "";
		}
	}

	/**
	 * Broadcasts a scan request for one file so the gallery lists it; the call returns without
	 * waiting for the scan.
	 */
	private static void updatePhotoMedia(File f, Context context) {
		Intent media_scan_intent = new Intent();
		media_scan_intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		media_scan_intent.setData(Uri.fromFile(f));
		context.sendBroadcast(media_scan_intent);
	}

	/**
	 * Reads the DATA column of the first row the URI resolves to, so a row must exist.
	 */
	private static String getRealPathFromURI(Uri contentUri, Context context) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj,
				null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String res = cursor.getString(column_index);
		cursor.close();
		return res;
	}

	// 相册选取图片
	public static void SelectPicture(CameraCaptureListener l) {
		listener = l;
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// 设定数据是从外部存储获取的
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// The picked image comes back through the host Activity's result handling under
		// PHOTO_REQUEST_CODE.
		activity.startActivityForResult(intent, PHOTO_REQUEST_CODE);

	}

	// 拍照
	public static String getTempPhotoPath() {
		// 获取sdcard上的privat/packname/files目录下的取相机图片的缓存文件 路径
		// Always the same file, so each capture overwrites the previous one.
		return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/tempPhoto.jpg";
	}

	public static void TakePicture(CameraCaptureListener l) {
		listener = l;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String photoPath = getTempPhotoPath();
		Log.i(TAG, "Photo Path: " + photoPath);
		// EXTRA_OUTPUT makes the camera app write the full-size photo to the temp path; the result
		// comes back under PHOTOHRAPH.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		activity.startActivityForResult(intent, PHOTOHRAPH);

	}

	/**
	 * Delivers the encoded image to the pending listener, then clears it so a second call is
	 * ignored.
	 */
	public static void SendBase64EncodedImage(String base64Img)
	{
		if (listener != null) {
			listener.onPreviewFrameString(base64Img);
			listener = null;
		}
	}

	/**
	 * Same one-shot delivery for a file path: only the first call after a launch reaches the
	 * listener.
	 */
	public static void OnPictureReady(String imagePath) {
		if (listener != null) {
			listener.onFileReady(imagePath);
			listener = null;
		}
	}
}
