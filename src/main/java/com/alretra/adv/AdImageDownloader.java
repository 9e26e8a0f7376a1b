/*
 * Background thread that downloads the image of each ad in the list captured from AdManager.ads at
 * construction. Each image is saved in a fixed directory on external storage, its path is recorded
 * in the AdvImageList table, and ads at position "A" are also decoded into bitmaps. The decoded
 * bitmaps and their ad maps go into the two static lists only after every URL has been tried.
 */
package com.alretra.adv;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public final class AdImageDownloader extends Thread {
	/**
	 * Parallel to the ad list by index: entry i is the image URL of ad i, or null when that ad's
	 * type is neither "1" nor "2".
	 */
	private ArrayList imageUrls = new ArrayList();
	private String adId = null;
	private AdvDbHelper dbHelper;
	private Context context;
	private Message message;
	private String lastPath = null;
	private ArrayList bitmaps = new ArrayList();
	private ArrayList bitmapAds = new ArrayList();
	/**
	 * Replaced whole at the end of run; until then readers see the previous download's bitmaps.
	 */
	public static ArrayList loadedBitmaps = new ArrayList();
	/**
	 * Ad maps matching loadedBitmaps index for index.
	 */
	public static ArrayList imageAds = new ArrayList();
	// the list whose images are fetched, kept when a newer list replaces AdManager.ads
	private ArrayList ads = AdManager.ads;
	private String saveDir = "/sdcard/ddy/DownLoad/ADVimage";
	private String fileName;

	public AdImageDownloader(Context context) {
		this.context = context;
		this.message = new Message();
		this.dbHelper = new AdvDbHelper(this.context);
		if(!AdManager.ads.isEmpty()){
		for (int i = 0; i < AdManager.ads.size(); i++) {
			// an ad of unknown type has no image URL
			String imageUrl = null;
			HashMap adMap = (HashMap) AdManager.ads.get(i);
			String adtype = adMap.get("adtype").toString();
			// Type "1" ads are shown by their icon, type "2" ads by a full image.
			if (adtype.equals("1")) {
				imageUrl = adMap.get("adicon").toString();
			} else if (adtype.equals("2")) {
				imageUrl = adMap.get("adimg_url").toString();
			}
			imageUrls.add(imageUrl);
		}
		}

	}

	public final void run() {
		for (int i = 0; i < imageUrls.size(); i++) {
			String url = (String) imageUrls.get(i);
			if (url == null) {
				continue;
			}
			// Same index as the URL, which holds because the list was captured together with the
			// URLs.
			HashMap adMap = (HashMap) ads.get(i);
			String adpos = adMap.get("adpos").toString();
			this.adId = adMap.get("ad_id").toString();
			URL fileUrl = null;
			try {
				fileUrl = new URL(url);
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
			String fileName = url.substring(url.lastIndexOf('/') + 1);

			if (null == fileName || "".equals(fileName.trim())) {
				fileName = UUID.randomUUID() + ".tmp";
			}
			this.fileName = fileName;
			if (fileUrl != null) {
				try {
					HttpURLConnection conn = (HttpURLConnection) fileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					File file = new File(saveDir);
					if (!file.exists() && !file.isDirectory()) {
						// 利用File对象的mkdirs()创建多级目录,mkdir()只能创建一级目录
						if (file.mkdirs()) {
							System.out.println(" ok:Creat File sucssful!!! ");
						} else {
							System.out.println(" err:Creat File wrong!!! ");
						}
					}
					// The body is first written under a ".cp" name and only renamed to the final
					// name after the whole stream is copied and the table row is updated.
					File cpFile = new File(saveDir, fileName + ".cp");
					try {
						cpFile.createNewFile();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					// In "rwd" mode each write of file content goes synchronously to storage;
					// writing starts at offset 0.
					RandomAccessFile cache = new RandomAccessFile(cpFile, "rwd");
					cache.seek(0);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						cache.write(buffer, 0, len);
					}
					cache.close();
					is.close();

					BufferedInputStream bis = new BufferedInputStream(is);
					// Options for the decode below: inSampleSize 1 keeps the image at full
					// resolution.
					Options opts = new Options();
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = 1;
					bis.close();
					is.close();

					String imagePath = saveDir + "/" + fileName;
					SQLiteDatabase db = this.dbHelper.getReadableDatabase();
					ContentValues values = new ContentValues();
					values.put("ImagePath", imagePath);
					// Sets the path on the row whose ad_id matches this ad.
					db.update("AdvImageList", values, "ad_id = ?",
							new String[] { this.adId });
					db.close();

					cpFile.renameTo(new File(saveDir, fileName));
					// Only position "A" ads get bitmaps, and the map is added at the same moment
					// so both lists stay aligned.
					if (adpos.equals("A")) {
						bitmapAds.add(adMap);
						Bitmap bitmap = BitmapFactory.decodeFile(saveDir + "/"
								+ fileName,opts);
						bitmaps.add(bitmap);
					}
					System.out.println("下载广告成功！");

				} catch (IOException e) {
					System.out.println("下载广告错误！");
					e.printStackTrace();
				}
			}
		}
		loadedBitmaps = bitmaps;
		imageAds = bitmapAds;
	}

}
