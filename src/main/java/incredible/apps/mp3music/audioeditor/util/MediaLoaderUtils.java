/*
 * Reads the device media index for audio grouped by album and video grouped by folder bucket, and
 * builds plain item objects with ready-to-show duration and size text. Album listings run one
 * grouping query, then one counting query per album, and per-album item lists query again by that
 * same id. Both audio paths filter rows through isValidAudio, so album counts and item lists
 * agree. Content Uris are turned into file paths by scheme- and authority-specific lookups, with a
 * fallback that copies the content into external storage when a lookup throws. The instance
 * methods are reached through getInstance's single shared object, which holds no state.
 */
package incredible.apps.mp3music.audioeditor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import incredible.apps.mp3music.audioeditor.R;
import incredible.inclib.processvideo.IncredibleMeta;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaLoaderUtils {
	/**
	 * Used as a bare column name in a sort order, so rows come back in ascending display-name
	 * order. The field is public and not final, so callers can swap in another order.
	 */
	public static String _SORT_AUDIO_BY_NAME_ASC = MediaStore.Audio.Media.DISPLAY_NAME;
	public static String _SORT_VIDEO_BY_NAME_ASC = MediaStore.Video.Media.DISPLAY_NAME;
	/**
	 * Created eagerly once. Because the class has no instance fields, every caller of getInstance
	 * shares nothing but this reference.
	 */
	private static MediaLoaderUtils _instance = new MediaLoaderUtils();
	/**
	 * Lowercase extensions accepted by isValidAudio. Matching uses List.contains, so only an exact
	 * string match counts.
	 */
	private static List<String> audioExtensions = new ArrayList<String>();
	static {
		audioExtensions.add("aac");
		audioExtensions.add("m4a");
		audioExtensions.add("mp3");
		audioExtensions.add("wav");
		audioExtensions.add("3gpp");
		audioExtensions.add("3gp");
		audioExtensions.add("amr");
		audioExtensions.add("ogg");
	}

	/**
	 * Base type that lets getAlbumAudios return albums and tracks together in one list.
	 */
	public static class Media {
		public String name;
	}

	/**
	 * For audio, id is a MediaStore album id; for video, it is a folder bucket id. path holds the
	 * data path of the one row that represented the group.
	 */
	public static class AlbumItem extends Media {
		public long id;
		public String path;
		public int count;
		/**
		 * Filled only by getAlbumAudios; the other album builders leave it empty.
		 */
		public List<MediaItem> items = new ArrayList<MediaLoaderUtils.MediaItem>();
	}

	/**
	 * type is 0 for audio and 1 for video, matching getUriFromId and getMedias. dur is the raw
	 * numeric duration; duration and size are display strings that stay empty when the column
	 * can't be parsed.
	 */
	public static class MediaItem extends Media {
		public long id;
		public String path;
		public String size = "";
		public boolean isSd = false;
		public long dur;
		public String duration = "";
		public int type = 0;
	}

	public static boolean isTablet(Context context) {
		// Masks out the size class of screenLayout, so both large and xlarge screens count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Uses the activity's current configuration, for callers that have no pending configuration
	 * change.
	 */
	public static int getMediaColumnNumber(Activity activity) {
		return getMediaColumnNumber(activity, activity.getResources().getConfiguration());
	}

	/**
	 * Takes the new configuration explicitly so it can be called from onConfigurationChanged
	 * before resources update. Landscape gives 6 columns on a tablet and 3 otherwise; portrait
	 * gives 3 and 2.
	 */
	public static int getMediaColumnNumber(Activity activity, Configuration newConfiguration) {
		if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isTablet(activity))
				return 6;
			else
				return 3;
		} else {

			if (isTablet(activity))
				return 3;
			else
				return 2;
		}

	}

	public static Uri getUriFromId(int type, long id) {

		// Type 0 picks the audio table and any other value picks video, so id 42 of type 1 becomes
		// the video external content Uri with "/42" appended.
		return Uri.withAppendedPath(type == 0 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}

	public static int[] getMediaSize(Context context, String uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Only the header is decoded to fill outWidth and outHeight; no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(uri, options);
		} catch (Exception e) {

			// Returns a one-element array here but two elements on success, so callers must check
			// the length before reading a height.
			return new int[] { -1 };
		}

		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * Finds the smallest power of two that brings both dimensions to reqSize or below. Example: a
	 * 1920x1080 image with reqSize 500 goes 1920→960 (scale 2), then 480x270 at scale 4, which
	 * returns 4.
	 */
	public static int calculateInSampleSize(Context context, Uri uri, int reqSize) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream stream = null;
		try {
			stream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, options);
		} catch (FileNotFoundException e) {
			// A Uri that can't be opened falls back to scale 1, meaning no downsampling.
			return 1;
		} finally {
			// Closes the stream on both the success and failure paths before the loop uses the
			// decoded bounds.
			closeQuietly(stream);
		}

		int scale = 1;
		while ((options.outWidth / scale > reqSize) || (options.outHeight / scale > reqSize)) {
			scale *= 2;
		}
		return scale;
	}

	/**
	 * Swallows every Throwable, so cleanup in finally blocks can never replace the exception or
	 * result already in flight.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Throwable ignore) {
		}
	}

	public static boolean deleteFile(Context context, String path) {

		File f = new File(path);
		boolean deleted = false;
		// Only regular files are deleted; for a directory or a missing path it returns false and
		// sends no scan.
		if (f.isFile() && f.exists()) {

			deleted = f.delete();
			// Broadcasts a scan of the now-absent path so the media index can drop its entry;
			// without it the item would still appear in queries.
			scanMedia(context, path);
		}
		return deleted;
	}

	/**
	 * Returns the file Uri that was broadcast, or null if building the Uri or sending the
	 * broadcast throws.
	 */
	public static final Uri scanMedia(Context context, String path) {
		try {
			Uri uri = Uri.fromFile(new File(path));
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			return uri;
		} catch (Exception e) {

		}
		return null;
	}

	public static MediaLoaderUtils getInstance() {
		return _instance;
	}

	/**
	 * Lists the tracks of one album, keeping only files that exist and have an accepted extension.
	 * Any failure during the query or loop ends it early, and the items gathered so far are
	 * returned.
	 */
	public List<MediaItem> getAudios(Context context, long album, String sortBy) {
		Cursor itemCursor = null;
		List<MediaItem> itemList = new ArrayList<MediaItem>();
		try {
			String[] proj = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE };
			// The album id is a long concatenated into the selection, so no quoting is needed.
			String selection = MediaStore.Audio.Media.ALBUM_ID + " = " + album;
			itemCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, null, sortBy);

			if (itemCursor != null && itemCursor.moveToFirst()) {
				int data_col_index = itemCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				int name_col_index = itemCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
				int id_col_index = itemCursor.getColumnIndex(MediaStore.Audio.Media._ID);
				int size_col_index = itemCursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
				int dur_col_index = itemCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
				do {
					MediaItem item = new MediaItem();
					item.path = itemCursor.getString(data_col_index);
					// Same filter as audioCountByAlbum, which keeps an album's count equal to the
					// length of this list.
					if (!isValidAudio(item.path))
						continue;
					item.type = 0;
					item.id = itemCursor.getLong(id_col_index);
					item.name = itemCursor.getString(name_col_index);
					try {

						// The duration column is read as a string and parsed, so a null or
						// non-numeric value lands in the catch and leaves the item with empty text
						// and zero.
						long longdur = Integer.parseInt(itemCursor.getString(dur_col_index));
						item.dur = longdur;
						item.duration = context.getString(R.string.duration) + ":" + Utils.stringForTime((int) longdur);
					} catch (Exception e) {

						item.duration = "";
						item.dur = 0;
					}
					try {
						long longSize = Long.parseLong(itemCursor.getString(size_col_index));

						item.size = context.getString(R.string.size) + ":" + Utils.humanReadableByteCount(longSize, false);
					} catch (Exception e) {

						item.size = "";
					}

					// Items are added only when the path still exists on disk; stale index rows
					// are dropped.
					if (item.path != null && new File(item.path).exists()) {
						itemList.add(item);
					}
				} while (itemCursor.moveToNext());
			}
			itemCursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return itemList;
	}

	/**
	 * One row per album from the grouped query. Albums with a blank name or no valid tracks are
	 * left out, and each kept album costs one extra counting query.
	 */
	public List<AlbumItem> getAlbumAudio(Context context) {
		List<AlbumItem> aItems = new ArrayList<AlbumItem>();
		String[] proj = { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };

		// The selection closes the WHERE clause early to append a GROUP BY on the first two columns
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, "1) GROUP BY 1,(2", null, MediaStore.Audio.Media.ALBUM + " ");

		int albumNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		if (cursor.moveToFirst()) {
			do {
				String albumName = cursor.getString(albumNameIndex);
				String dataPath = cursor.getString(dataIndex);

				long albumId = cursor.getLong(albumIdIndex);
				if (albumName != null && albumName.length() > 0) {
					AlbumItem item = new AlbumItem();
					item.id = albumId;
					item.name = albumName;
					item.path = dataPath;

					// Counts with the same extension and existence test as getAudios, so an album
					// listed here will not open to an empty track list unless files change in
					// between.
					item.count = audioCountByAlbum(context, albumId);

					if (item.count > 0)
						aItems.add(item);

				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return aItems;
	}

	/**
	 * Type 0 means album id and audio; any other value is treated as a video bucket id. Both are
	 * sorted by display name.
	 */
	public List<MediaItem> getMedias(Context context, int type, long album) {
		if (type == 0)
			return getAudios(context, album, MediaLoaderUtils._SORT_AUDIO_BY_NAME_ASC);
		else
			return getVideos(context, album, MediaLoaderUtils._SORT_VIDEO_BY_NAME_ASC);
	}

	/**
	 * Same pattern as getAudios, but filtered by folder bucket instead of album and with no
	 * extension check. Every row whose file exists is kept, with type set to 1.
	 */
	private List<MediaItem> getVideos(Context context, long album, String sortBy) {
		Cursor itemCursor = null;
		List<MediaItem> itemList = new ArrayList<MediaItem>();
		try {
			String[] proj = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE };
			String selection = MediaStore.Video.Media.BUCKET_ID + " = " + album;
			itemCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, null, sortBy);

			if (itemCursor.moveToFirst()) {
				int data_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int name_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int id_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media._ID);
				int size_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				int dur_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				do {
					MediaItem item = new MediaItem();
					item.path = itemCursor.getString(data_col_index);
					item.id = itemCursor.getLong(id_col_index);
					item.type = 1;
					item.name = itemCursor.getString(name_col_index);
					try {
						long longdur = Integer.parseInt(itemCursor.getString(dur_col_index));
						item.dur = longdur;
						item.duration = context.getString(R.string.duration) + ":" + Utils.stringForTime((int) longdur);
					} catch (Exception e) {

						item.duration = "";
						item.dur = 0;
					}
					try {

						long longSize = Long.parseLong(itemCursor.getString(size_col_index));
						item.size = context.getString(R.string.size) + ":" + Utils.humanReadableByteCount(longSize, false);
					} catch (Exception e) {

						item.size = "";
					}

					if (item.path != null && new File(item.path).exists())
						itemList.add(item);

				} while (itemCursor.moveToNext());
			}
			itemCursor.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return itemList;
	}

	/**
	 * On API 29 exactly, it uses the grouping-free scan in getAlbumVideo29. Older versions group
	 * through the selection string, and newer ones pass GROUP BY and sort order as query
	 * arguments.
	 */
	public List<AlbumItem> getAlbumVideo(Context context) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
			return getAlbumVideo29(context, true);

		List<AlbumItem> aItems = new ArrayList<AlbumItem>();
		String[] proj = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// The selection closes the WHERE clause early to append a GROUP BY on the first two columns
			cursor = context.getContentResolver().query(uri, proj, "1) GROUP BY 1,(2", null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ");
		} else {
			Bundle queryArgs = new Bundle();
			// This branch groups by folder name rather than bucket id, so folders sharing a
			// display name collapse into one row.
			queryArgs.putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			cursor = context.getContentResolver().query(uri, proj, queryArgs, null);

		}
		// A null cursor yields an empty list instead of an exception.
		if (cursor == null)
			return aItems;
		if (cursor.moveToFirst()) {
			int albumNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int albumIdIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
			do {
				String albumName = cursor.getString(albumNameIndex);
				String dataPath = cursor.getString(dataIndex);
				long albumId = cursor.getLong(albumIdIndex);
				if (albumName != null && albumName.length() > 0) {
					AlbumItem item = new AlbumItem();
					item.id = albumId;
					item.name = albumName;
					item.path = dataPath;

					// One count query per bucket; buckets whose files are all gone from disk get
					// count 0 and are skipped.
					item.count = videoCountByAlbum(context, albumId);

					if (item.count > 0)
						aItems.add(item);

				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		return aItems;
	}

	/**
	 * Groups by hand: it scans every video newest first and keeps the first row seen per bucket
	 * id. That makes item.path the most recently added video of each folder.
	 */
	public List<AlbumItem> getAlbumVideo29(Context context, boolean withCount) {
		List<AlbumItem> aItems = new ArrayList<AlbumItem>();
		HashMap<Long, String> seenAlbums = new HashMap<Long, String>();
		String[] proj = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
		if (cursor != null && cursor.moveToFirst()) {
			int albumNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int albumIdIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
			AlbumItem item;
			do {
				Long albumId = cursor.getLong(albumIdIndex);
				// Later rows of an already-seen bucket are skipped, including buckets that were
				// rejected for a blank name or a zero count.
				if (seenAlbums.containsKey(albumId)) {
					continue;
				}
				String albumName = cursor.getString(albumNameIndex);
				String dataPath = cursor.getString(dataIndex);
				// The bucket is marked as seen before the name and count checks, so each bucket is
				// judged once only.
				seenAlbums.put(albumId, albumName);
				if (albumName != null && albumName.length() > 0) {

					item = new AlbumItem();
					item.id = albumId;
					item.name = albumName;
					item.path = dataPath;

					if (withCount) {
						item.count = videoCountByAlbum(context, albumId);
						// With withCount set, buckets with no existing files are dropped; without
						// it, count stays 0 and every named bucket is kept.
						if (item.count == 0)
							continue;
					}
					aItems.add(item);

				}
			} while (cursor.moveToNext());
			cursor.close();
			seenAlbums.clear();
		} else if (cursor != null) {
			cursor.close();
		}
		Log.e("Albums", "video " + aItems.size());

		return aItems;
	}

	/**
	 * Same grouping as getAlbumVideo but without per-bucket count queries. count stays 0 and
	 * buckets are not checked for files on disk, which keeps it cheaper for large libraries.
	 */
	public List<AlbumItem> getAlbumVideoNoCount(Context context) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
			return getAlbumVideo29(context, false);
		List<AlbumItem> aItems = new ArrayList<AlbumItem>();
		String[] proj = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			cursor = context.getContentResolver().query(uri, proj, "1) GROUP BY 1,(2", null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ");
		} else {
			Bundle queryArgs = new Bundle();
			queryArgs.putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			cursor = context.getContentResolver().query(uri, proj, queryArgs, null);

		}

		if (cursor == null)
			return aItems;
		if (cursor.moveToFirst()) {
			int albumNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int albumIdIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
			do {
				String albumName = cursor.getString(albumNameIndex);
				String dataPath = cursor.getString(dataIndex);
				long albumId = cursor.getLong(albumIdIndex);
				if (albumName != null && albumName.length() > 0) {

					AlbumItem item = new AlbumItem();
					item.id = albumId;
					item.name = albumName;
					item.path = dataPath;
					aItems.add(item);

				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return aItems;
	}

	/**
	 * Like getVideos for one bucket, except that duration and size carry no label prefix, so they
	 * hold only the formatted values.
	 */
	public List<MediaItem> getVideosNoCount(Context context, long bucketId) {
		String sortBy = MediaLoaderUtils._SORT_VIDEO_BY_NAME_ASC;
		Cursor itemCursor = null;
		List<MediaItem> itemList = new ArrayList<MediaItem>();
		try {
			String[] proj = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE };
			String selection = MediaStore.Video.Media.BUCKET_ID + " = " + bucketId;
			itemCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, null, sortBy);

			if (itemCursor.moveToFirst()) {
				int data_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int name_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int id_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media._ID);

				int size_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.SIZE);

				int dur_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				do {
					MediaItem item = new MediaItem();
					item.path = itemCursor.getString(data_col_index);
					item.id = itemCursor.getLong(id_col_index);
					item.type = 1;
					item.name = itemCursor.getString(name_col_index);
					try {

						item.dur = Integer.parseInt(itemCursor.getString(dur_col_index));

						item.duration = Utils.stringForTime((int) item.dur);
					} catch (Exception e) {

						item.duration = "";
						item.dur = 0;
					}
					try {

						item.size = Utils.humanReadableByteCount(Long.parseLong(itemCursor.getString(size_col_index)), false);
					} catch (Exception e) {

						item.size = "";
					}

					if (item.path != null && new File(item.path).exists())
						itemList.add(item);

				} while (itemCursor.moveToNext());
			}
			itemCursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return itemList;
	}

	/**
	 * Counts rows in one bucket whose file exists on disk. It returns 0 for an empty bucket and
	 * also when any step throws.
	 */
	private int videoCountByAlbum(Context context, long album) {
		Cursor itemCursor = null;
		int count = 0;
		try {
			String[] proj = new String[] { MediaStore.Video.Media.DATA };
			String selection = MediaStore.Video.Media.BUCKET_ID + " = " + album;
			itemCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);

			// The getCount check lets an empty cursor skip the loop before moveToFirst.
			if (itemCursor.getCount() > 0 && itemCursor.moveToFirst()) {
				do {
					String path = itemCursor.getString(0);
					File file = new File(path);
					if (file.exists())
						count += 1;
				} while (itemCursor.moveToNext());
			}
			itemCursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return count;
	}

	/**
	 * Applies isValidAudio to each row, so this count matches what getAudios would list for the
	 * same album id.
	 */
	private int audioCountByAlbum(Context context, long album) {
		Cursor itemCursor = null;
		int count = 0;
		try {
			String[] proj = new String[] { MediaStore.Audio.Media.DATA };
			String selection = MediaStore.Audio.Media.ALBUM_ID + " = " + album;
			itemCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);

			if (itemCursor.getCount() > 0 && itemCursor.moveToFirst()) {
				do {
					String path = itemCursor.getString(0);
					if (isValidAudio(path))
						count += 1;
				} while (itemCursor.moveToNext());
			}
			itemCursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return count;
	}

	/**
	 * A file counts only if it exists and its extension, as returned by Utils.getExtension, is in
	 * audioExtensions.
	 */
	private static boolean isValidAudio(String path) {
		File file = new File(path);
		if (file.exists()) {
			String ext = Utils.getExtension(file.getName());
			return audioExtensions.contains(ext);
		}
		return false;
	}

	/**
	 * Before KitKat it reads the data column of the Uri directly; from KitKat on it dispatches by
	 * scheme and authority. If either throws, the content is copied into external storage and the
	 * copy's path is returned instead.
	 */
	public static String getPath(Context context, final Uri contentUri) {
		String path;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				path = getRealPath(context.getContentResolver(), contentUri, null);
			} else {

				path = getUriRealPathAboveKitkat(context, contentUri);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("DREG", "FilePath Catch: " + e);
			path = getFromMediaUriPfd(context, context.getContentResolver(), contentUri);
		}
		return path;
	}

	// Copies the content behind the uri into external storage and returns the copy's path
	private static String getFromMediaUriPfd(Context context, final ContentResolver resolver, final Uri uri) {
		if (uri == null)
			return null;

		FileInputStream input = null;
		FileOutputStream output = null;
		ParcelFileDescriptor pfd = null;
		try {
			pfd = resolver.openFileDescriptor(uri, "r");

			final FileDescriptor fd = pfd.getFileDescriptor();
			input = new FileInputStream(fd);
			String tempFilename = null;

			final String filename = getFileName(uri);
			if (TextUtils.isEmpty(filename))
				return null;
			final String savePath = Environment.getExternalStorageDirectory().getPath();
			// Written at the root of external storage; an existing file with the same name is
			// overwritten by the FileOutputStream.
			final File file = new File(savePath + File.separator + filename);
			tempFilename = file.getAbsolutePath();
			output = new FileOutputStream(file);
			int read;
			byte[] bytes = new byte[4096];
			while ((read = input.read(bytes)) != -1) {
				output.write(bytes, 0, read);
			}
			// The return value is computed here, but finally still runs and closes all three
			// handles before the caller gets it.
			return tempFilename;
		} catch (final IOException ignore) {

		} finally {
			closeQuietly(input);
			closeQuietly(output);
			closeQuietly(pfd);
		}
		return null;
	}

	/**
	 * Returns the text after the last '/', or null for a null Uri or a path without a slash.
	 */
	public static String getFileName(Uri uri) {
		if (uri == null)
			return null;
		String filename = null;
		String uriPath = uri.getPath();
		int cut = uriPath.lastIndexOf('/');
		if (cut != -1)
			filename = uriPath.substring(cut + 1);
		return filename;
	}

	/**
	 * Resolves a Uri to a file path in this order: a plain content Uri, then a file Uri, then a
	 * document Uri split by provider authority. Cases that match no branch keep the initial value.
	 */
	private static String getUriRealPathAboveKitkat(Context ctx, Uri uri) {
		String ret = "";
		if (ctx != null && uri != null) {

			if (isContentUri(uri) && !isDocumentUri(ctx, uri)) {
				// For the authority tested by isGooglePhotoDoc, the last path segment is returned
				// as the path instead of querying the provider.
				if (isGooglePhotoDoc(uri.getAuthority())) {
					ret = uri.getLastPathSegment();
				} else {
					ret = getRealPath(ctx.getContentResolver(), uri, null);
				}
			} else if (isFileUri(uri)) {
				ret = uri.getPath();
			} else if (isDocumentUri(ctx, uri)) {

				String documentId = DocumentsContract.getDocumentId(uri);

				String uriAuthority = uri.getAuthority();

				if (isMediaDoc(uriAuthority)) {
					// Media document ids have the form "type:id". For example, "audio:42" queries
					// the audio table for _id 42, and an unrecognised type falls back to the
					// images table.
					String idArray[] = documentId.split(":");
					if (idArray.length == 2) {

						String docType = idArray[0];
						String realDocId = idArray[1];

						Uri mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						if ("image".equals(docType)) {
							mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						} else if ("video".equals(docType)) {
							mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						} else if ("audio".equals(docType)) {
							mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						}

						String selection = "_id = ?";

						ret = getRealPath(ctx.getContentResolver(), mediaContentUri, selection, new String[] { realDocId });
					}

				} else if (isDownloadDoc(uriAuthority)) {
					// The document id is parsed as a number. A non-numeric id throws
					// NumberFormatException, which getPath catches and turns into the copy
					// fallback.
					Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));

					ret = getRealPath(ctx.getContentResolver(), downloadUri, null);
				} else if (isExternalStoreDoc(uriAuthority)) {
					// Ids look like "primary:Music/a.mp3", which maps to the external storage
					// directory plus "/Music/a.mp3". Ids for other volumes do not match "primary"
					// and leave the result unchanged.
					String idArray[] = documentId.split(":");
					if (idArray.length == 2) {

						String type = idArray[0];

						String realDocId = idArray[1];
						if ("primary".equalsIgnoreCase(type)) {
							ret = Environment.getExternalStorageDirectory() + "/" + realDocId;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Null context or Uri gives false rather than passing nulls to DocumentsContract.
	 */
	private static boolean isDocumentUri(Context ctx, Uri uri) {
		boolean ret = false;
		if (ctx != null && uri != null) {
			ret = DocumentsContract.isDocumentUri(ctx, uri);
		}
		return ret;
	}

	/**
	 * Scheme comparison ignores case, and a null Uri or scheme gives false.
	 */
	private static boolean isContentUri(Uri uri) {
		boolean ret = false;
		if (uri != null) {
			String uriSchema = uri.getScheme();
			if ("content".equalsIgnoreCase(uriSchema)) {
				ret = true;
			}
		}
		return ret;
	}

	private static boolean isFileUri(Uri uri) {
		boolean ret = false;
		if (uri != null) {
			String uriSchema = uri.getScheme();
			if ("file".equalsIgnoreCase(uriSchema)) {
				ret = true;
			}
		}
		return ret;
	}

	private static boolean isExternalStoreDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.android.externalstorage.documents".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	private static boolean isDownloadDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.android.providers.downloads.documents".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	private static boolean isMediaDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.android.providers.media.documents".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	private static boolean isGooglePhotoDoc(String uriAuthority) {
		boolean ret = false;

		if ("com.google.android.apps.photos.content".equals(uriAuthority)) {
			ret = true;
		}

		return ret;
	}

	private static String getRealPath(ContentResolver resolver, Uri uri, String whereClause) {
		return getRealPath(resolver, uri, whereClause, null);
	}

	/**
	 * Queries all columns and reads the data column of the first row only; that column name is the
	 * same for the image, audio and video tables. If the column is absent, getString throws, and
	 * getPath catches it.
	 */
	private static String getRealPath(ContentResolver resolver, Uri uri, String whereClause, String[] whereArgs) {
		String ret = "";

		Cursor cursor = resolver.query(uri, null, whereClause, whereArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				ret = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Resolves the Uri to a path and then looks that path up in the video table.
	 */
	public static MediaItem getMediaItem(Context context, Uri uri) {
		String filePath = getPath(context, uri);
		if (filePath != null) {
			return getMediaItem(context, filePath);
		}
		return null;
	}

	/**
	 * Builds an item from the file alone, with no index lookup, so id stays unset. The name has
	 * its extension removed, and the duration comes from IncredibleMeta.
	 */
	public static MediaItem getMediaItemNoDb(Context context, File f) {
		if (f.exists()) {
			MediaItem item = new MediaItem();
			item.name = Utils.getFileNameWithoutExt(f.getName());
			item.path = f.getAbsolutePath();
			try {
				item.size = Utils.humanReadableByteCount(f.length(), false);
				item.dur = IncredibleMeta.get().getVideoDuration(item.path);
				item.duration = Utils.stringForTime((int) item.dur);
			} catch (Exception e) {
				e.printStackTrace();
				// If the duration lookup throws, size may already be filled while duration reads
				// "Unknown".
				item.duration = "Unknown";
			}
			return item;
		}
		return null;
	}

	/**
	 * Looks up a video by exact data-path match, with the path bound as a query argument. It
	 * returns the first matching row only if that file still exists, and returns null when there
	 * is no row, the file is gone, or anything throws.
	 */
	public static MediaItem getMediaItem(Context context, String filePath) {
		Cursor itemCursor = null;

		try {
			String[] proj = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE };
			String selection = MediaStore.Video.Media.DATA + " = ?";
			itemCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, new String[] { filePath }, null);

			if (itemCursor.getColumnCount() > 0 && itemCursor.moveToFirst()) {
				int data_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int name_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int id_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media._ID);

				int size_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.SIZE);

				int dur_col_index = itemCursor.getColumnIndex(MediaStore.Video.Media.DURATION);

				MediaItem item = new MediaItem();
				item.path = itemCursor.getString(data_col_index);
				item.id = itemCursor.getLong(id_col_index);

				item.name = itemCursor.getString(name_col_index);
				try {
					item.dur = Integer.parseInt(itemCursor.getString(dur_col_index));
					item.duration = Utils.stringForTime((int) item.dur);
				} catch (Exception e) {
					item.duration = "";
					item.dur = 0;
				}
				try {

					item.size = Utils.humanReadableByteCount(Long.parseLong(itemCursor.getString(size_col_index)), false);
				} catch (Exception e) {
					item.size = "";
				}

				if (item.path != null && new File(item.path).exists()) {
					return item;
				}

			}

			return null;

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// The cursor is closed on every exit, including the early returns inside the try.
			MediaLoaderUtils.closeQuietly(itemCursor);
		}
		return null;
	}

	// Returns a flat list: each album followed by its audio items
	public List<Media> getAlbumAudios(Context context) {
		List<AlbumItem> aItems = new ArrayList<AlbumItem>();
		// Builds the album list the same way as getAlbumAudio and getAlbumVideo, with the API 29
		// hand-grouping path and the query-argument path above it.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
			aItems = getAlbumAudio29(context);
		else {
			String[] proj = { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };

			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			Cursor cursormain = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				cursormain = context.getContentResolver().query(uri, proj, "1) GROUP BY 1,(2", null, MediaStore.Audio.Media.ALBUM + " ");
			} else {
				Bundle queryArgs = new Bundle();
				queryArgs.putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.Audio.Media.ALBUM);
				queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Audio.Media.ALBUM);
				cursormain = context.getContentResolver().query(uri, proj, queryArgs, null);

			}

			int albumNameIndex = cursormain.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int dataIndex = cursormain.getColumnIndex(MediaStore.Audio.Media.DATA);
			int albumIdIndex = cursormain.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			if (cursormain.moveToFirst()) {
				do {

					String albumName = cursormain.getString(albumNameIndex);
					String dataPath = cursormain.getString(dataIndex);

					long albumId = cursormain.getLong(albumIdIndex);
					if (albumName != null && albumName.length() > 0) {
						AlbumItem item = new AlbumItem();
						item.id = albumId;
						item.name = albumName;
						item.path = dataPath;

						item.count = audioCountByAlbum(context, albumId);

						if (item.count > 0)
							aItems.add(item);

					}
				} while (cursormain.moveToNext());
			}
			cursormain.close();
		}
		List<Media> list = new ArrayList<Media>();
		for (AlbumItem item : aItems) {
			// Each album's tracks are loaded again, and count is reset to the real list size,
			// because files may have changed since counting. Albums that end up empty are dropped.
			// Example: album A with 2 tracks and B with 1 gives [A, a1, a2, B, b1], so callers
			// tell rows apart with instanceof.
			item.items = getAudios(context, item.id, MediaStore.Audio.Media.DISPLAY_NAME);
			item.count = item.items.size();
			if (item.count > 0) {
				list.add(item);
				list.addAll(item.items);
			}
		}

		return list;
	}

	/**
	 * Groups audio by hand the same way getAlbumVideo29 groups video: newest rows first and the
	 * first row per album id. It always counts tracks and drops albums with no valid ones.
	 */
	public List<AlbumItem> getAlbumAudio29(Context context) {
		List<AlbumItem> aItems = new ArrayList<AlbumItem>();
		HashMap<Long, String> seenAlbums = new HashMap<Long, String>();
		String[] proj = { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
		if (cursor != null && cursor.moveToFirst()) {
			int albumNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			AlbumItem item;
			do {
				Long albumId = cursor.getLong(albumIdIndex);
				if (seenAlbums.containsKey(albumId)) {
					continue;
				}
				String albumName = cursor.getString(albumNameIndex);
				String dataPath = cursor.getString(dataIndex);
				if (albumName != null && albumName.length() > 0) {
					item = new AlbumItem();
					item.id = albumId;
					item.name = albumName;
					item.path = dataPath;
					item.count = audioCountByAlbum(context, albumId);
					if (item.count > 0)
						aItems.add(item);
				}
				// Marked after the checks, but on every row that reaches here, so albums with
				// blank names or zero counts are also skipped on later rows.
				seenAlbums.put(albumId, albumName);

			} while (cursor.moveToNext());
			cursor.close();
			seenAlbums.clear();
		} else if (cursor != null) {
			cursor.close();
		}
		return aItems;
	}

}
