/*
 * Moves one-to-one and group call recordings between the device, the upload server and the local
 * databases, driven by broadcast actions that onReceive dispatches. The upload path reads every
 * stored one-to-one recording on the main thread, uploads each file in an AsyncTask and reports
 * each record back through publishProgress. The main thread then sends an XMPP acknowledgement or
 * failure, or finalises the record. The download paths queue VideoRecordingDto rows on
 * DbTaskExecutor, and a later completion broadcast turns the finished row into an
 * UnreadConversation entry by recording type. A private call is shown only once both its self and
 * remote files are present on disk.
 */
package com.ixlavio.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.OnetoOneCallRecording;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.model.VideoRecording;
import com.ixlavio.android.network.WSFileManager;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.DownloadDao;
import com.ixlavio.android.usercache.DownloadDto;
import com.ixlavio.android.usercache.VideoRecordingDao;
import com.ixlavio.android.usercache.VideoRecordingDto;
import com.ixlavio.android.video.player.OncamTnumbnailImage;
import com.ixlavio.android.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneToOneRecoringHandler extends BroadcastReceiver {

	public static final String UPLOAD_ACTION = "ONE_TO_ONE_RECORING_HANDLER_UPLOAD";

	public static final String DOWNLOAD_ACTION = "ONE_TO_ONE_RECORING_HANDLER_DOWNLOAD";

	public static final String DOWNLOAD_COMPLETED_ACTION = "RECORDING_DOWNLOAD_COMPLETED";

	/**
	 * Minimum byte length, compared with File.length() in finishDownload, that each of the two
	 * video files must reach before the recording is saved.
	 */
	public static final long MIN_VIDEO_SIZE = 1000;

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Each branch calls intent.getAction() again and compares it with equals, so exactly one
		// handler runs per broadcast and unknown actions are ignored.
		if (intent.getAction().equals(UPLOAD_ACTION)) {
			uploadRecordings(context);
		} else if (intent.getAction().equals(DOWNLOAD_ACTION)) {
			startDownload(context, intent);
		} else if (intent.getAction().equals("videoNotificationEventReceived")) {
			// Only one pending video is fetched per broadcast, so several pending notifications
			// need several broadcasts to be queued.
			VideoRecording videoRecording = OncamApplication.getInstance().getSession().getDbHelper().getPadingDownloadVideoNotification();
			if (videoRecording != null)
				queueDownload(context, videoRecording);
		} else if (intent.getAction().equals(DOWNLOAD_COMPLETED_ACTION)) {
			// The "downloadId" extra is later matched against both the download row and the
			// VideoRecordingDto id.
			onDownloadCompleted(intent.getStringExtra("downloadId"));
		}

	}

	private void uploadRecordings(final Context context) {

		UiUtils.logLn("PM ONE-TO-ONE Video : startUpload");
		new AsyncTask<Void, OnetoOneCallRecording, Void>() {

			// Filled in onPreExecute on the main thread and then iterated in doInBackground, so
			// the two phases share this list without any other hand-off.
			final List<OnetoOneCallRecording> recordings = new ArrayList<OnetoOneCallRecording>();

			@Override
			protected void onPreExecute() {
				List<OnetoOneCallRecording> list = OncamApplication.getInstance().getSession().getDbHelper().getAllOneToOneRecording();

				if (!list.isEmpty()) {
					recordings.addAll(list);
				}
			}

			protected void onProgressUpdate(OnetoOneCallRecording... records) {
				handleProgress(records);
			}

			// Runs on the main thread once per record, after doInBackground has tried that
			// record's upload, and reads the url that the upload loop set as its success signal.
			protected void handleProgress(OnetoOneCallRecording... records) {
				if (records != null && records.length >= 1) {
					OnetoOneCallRecording record = records[0];

					// For type 2 a non-null remote url means the upload succeeded, so an
					// acknowledgement is sent; otherwise the peer is told recording failed.
					if (record.getrType() == 2) {
						if (record.getRemoteLocalFile().getUrl() != null) {
							OncamXmppConnection.getInstance().stopRecordingACK("A2",
									record.getrId(), record.getUserId(), record.getRemoteLocalFile().getUrl(), "10");
						} else {
							OncamXmppConnection.getInstance().recordingfail(record.getrId(), record.getUserId());
						}

					} else if (record.getrType() == 1) {
						// For type 1 a url means the self file is available, so the database row
						// is updated and finishDownload checks whether the remote half has also
						// arrived; without a url the row is dropped.
						if (record.getSelfLocalFile().getUrl() != null) {
							OnetoOneCallRecording r = OncamApplication.getInstance().getSession().getDbHelper()
									.updateLocalOneToOneRecordingUrl(record);
							finishDownload(r, context);
						} else {
							OncamApplication.getInstance().getSession().getDbHelper().deleteOneToOneRecording(record.getrId());
						}
					}
				}
			}

			@Override
			protected Void doInBackground(Void... paramss) {

				String uploadUrl = HTTPServiceAPI.URL + HTTPServiceAPI.UPLOAD_FILE;

				for (OnetoOneCallRecording rec : recordings) {
					// Up to three attempts per record, and the loop breaks only when the parsed
					// response yields a url. A missing file or an exception just uses up an
					// attempt.
					for (int i = 0; i < 3; i++) {
						try {
							File file = null;

							// Types other than 1 and 2 leave file null, so nothing is uploaded,
							// but the record is still published below.
							if (rec.getrType() == 1) {
								file = new File(CommonUtils.getVideoFileDirPath(), rec.getSelfLocalFile().getName());
							} else if (rec.getrType() == 2) {
								file = new File(CommonUtils.getVideoFileDirPath(), rec.getRemoteLocalFile().getName());
							}

							if (file != null && file.exists()) {
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("file", file);
								params.put("filename", file.getName());

								WSFileManager manager = new WSFileManager();
								String response = manager.uploadFileSync(uploadUrl, params);

								UploadResponse uploadResponse = new UploadResponse();
								uploadResponse.parse(response);

								String url = uploadResponse.getUrl();
								UiUtils.logLn("PM ONE-TO-ONE Video : startUpload " + url);

								// On success the LocalFile url is set to the local file name
								// rather than the returned url. For type 1 the file is also marked
								// uploaded.
								if (url != null) {
									if (rec.getrType() == 2) {
										rec.getRemoteLocalFile().setUrl(file.getName());
									} else {
										rec.getSelfLocalFile().setUrl(file.getName());
										rec.getSelfLocalFile().setUploaded(true);
									}
									break;
								}
							}

						} catch (Exception e) {
							UiUtils.logLn("PM ONE-TO-ONE Video : Upload fiald " + e.getMessage());
							e.printStackTrace();
						}
					}

					// Published whether or not any attempt succeeded. handleProgress tells the two
					// outcomes apart only by whether the url is null.
					publishProgress(rec);
				}
				return null;
			}
		}.execute();
	}

	private void startDownload(final Context context, Intent intent) {

		UiUtils.logLn("PM ONE-TO-ONE Video : startDownload");
		String uploadId = intent.getStringExtra("recordingEventUploadid");
		final String fileName = intent.getStringExtra("recordingEventFilename");
		String length = intent.getStringExtra("recordingEventLen");

		// Both the file name and the upload id must be non-null and non-empty, because the id
		// selects the stored recording and the file name becomes its remote url.
		if (fileName == null || fileName.length() == 0 || uploadId == null || uploadId.length() == 0) {
			UiUtils.logLn("PM ONE-TO-ONE Video : startDownload: Invalid file due to file length");
			return;
		}

		final OnetoOneCallRecording recording = OncamApplication.getInstance().getSession().getDbHelper().getOneToOneRecording(uploadId);

		if (recording == null) {
			UiUtils.logLn("PM ONE-TO-ONE Video : startDownload: Not able to find uploadid ");
			return;
		}

		// Only the url of the new remote file is set here. Its name is filled in later by
		// attachDownloadedFile once the download finishes.
		OnetoOneCallRecording.LocalFile remoteFile = new OnetoOneCallRecording.LocalFile();
		remoteFile.setUrl(fileName);
		recording.setRemoteLocalFile(remoteFile);

		DbTaskExecutor.getInstance().submit(new DbTaskExecutor.DbTask() {

			@Override
			public void run() {
				try {
					VideoRecordingDto videoRecordingDto = VideoRecordingDto.Factory.fromOneToOneCallRecording(recording);
					VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
					String currentUserId = CommonUtils.getCurrentUserId();
					if (videoRecordingDto != null) {
						// Looks for an existing private-call row with the same id and owner, so a
						// repeated broadcast inserts the row and signals queuing at most once.
						List<VideoRecordingDto> list = videoRecordingDao
								.queryBuilder()
								.where(VideoRecordingDao.Properties.id.in(videoRecordingDto.getId()),
										VideoRecordingDao.Properties.owner.eq(currentUserId),
										VideoRecordingDao.Properties.type.eq("manual_private_call_recording")).list();
						if (list.isEmpty()) {
							videoRecordingDao.insertInTx(videoRecordingDto);
							OncamXmppConnection.getInstance().recordingQueuing("manual_private_call_recording");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while converting or inserting removes the one-to-one recording,
					// so the call will not be finalised later.
					OncamApplication.getInstance().getSession().getDbHelper().deleteOneToOneRecording(recording.getrId());
				}
			}
		});

	}

	/**
	 * Returns without action unless both files have a url and the remote file has a name, since
	 * both names are needed to build paths in the video directory.
	 */
	private void finishDownload(OnetoOneCallRecording record, Context context) {

		if (record == null || record.getRemoteLocalFile() == null || record.getRemoteLocalFile().getUrl() == null
				|| record.getSelfLocalFile() == null || record.getSelfLocalFile().getUrl() == null
				|| record.getRemoteLocalFile().getName() == null || record.getSelfLocalFile() == null) {
			return;
		}

		String destFilePath = CommonUtils.getVideoFileDirPath();
		File selfFile = new File(destFilePath, record.getSelfLocalFile().getName());
		File remoteFile = new File(destFilePath, record.getRemoteLocalFile().getName());

		UiUtils.logLn("PM ONE-TO-ONE Video : Download Completed : ");

		// Both files must exist and each must be at least MIN_VIDEO_SIZE bytes. For example, a
		// self file of 999 bytes fails even when the remote file is complete.
		if (selfFile.exists() && remoteFile.exists() == true && selfFile.length() >= MIN_VIDEO_SIZE
				&& remoteFile.length() >= MIN_VIDEO_SIZE) {
			UiUtils.logLn("PM ONE-TO-ONE Video : Download File Ready for Save");
			UnreadConversation unreadConvo = new UnreadConversation();
			unreadConvo.timestamp = System.currentTimeMillis();
			unreadConvo.unreadCount = 0;
			unreadConvo.messageType = "video";
			unreadConvo.mediaUrl = record.getSelfLocalFile().getUrl();
			unreadConvo.sdCardMediaPath = selfFile.getAbsolutePath();

			unreadConvo.mediaUrl1 = record.getRemoteLocalFile().getUrl();
			unreadConvo.sdCardMediaPath1 = remoteFile.getAbsolutePath();
			// The entry's senderId comes from the call id, not from a user id.
			unreadConvo.senderId = record.callId;

			// create thumbnail image
			unreadConvo.sdCardThumbnailPath = createThumbnail(selfFile.getAbsolutePath(), remoteFile.getAbsolutePath());

			OncamApplication.getInstance().getSession().getDbHelper().saveUnreadRecentCallMedia(unreadConvo);

			// send event for repopulating cursor
			sendCompletionBroadcast(context);

			// The recording row is deleted only after the entry is saved and the broadcast is
			// sent. The failure branch keeps the row, so a later call can still succeed.
			OncamApplication.getInstance().getSession().getDbHelper().deleteOneToOneRecording(record.getrId());

		} else {
			UiUtils.logLn("PM ONE-TO-ONE Video : Recording preview failed faild Due to : " + "Local File = " + selfFile.getName() + "("
					+ selfFile.length() + "," + selfFile.exists() + ")" + ", Remote File = " + remoteFile.getName() + "("
					+ remoteFile.length() + "," + remoteFile.exists() + ")");
			// Shows the same sizes and existence flags as the log line, so the user sees which
			// file was short or missing.
			UiUtils.showRecordingMessage(context, "Recording preview failed faild Due to " + selfFile.getName() + "("
					+ selfFile.length() + "," + selfFile.exists() + ")" + ", Remote File = " + remoteFile.getName() + "("
					+ remoteFile.length() + "," + remoteFile.exists() + ")");
		}
	}

	/**
	 * Marks the recording as downloading and persists that flag before the asynchronous insert, so
	 * the state is recorded even if the task has not run yet.
	 */
	private void queueDownload(final Context context, final VideoRecording recording) {
		recording.isDownloading = 1;
		recording.urlStateStamp = System.currentTimeMillis();
		OncamApplication.getInstance().getSession().getDbHelper().updateRecordingVideo(recording);

		DbTaskExecutor.getInstance().submit(new DbTaskExecutor.DbTask() {

			@Override
			public void run() {
				try {
					VideoRecordingDto videoRecordingDto = VideoRecordingDto.Factory.fromVideoRecording(recording);
					VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
					String currentUserId = CommonUtils.getCurrentUserId();
					if (videoRecordingDto != null) {
						List<VideoRecordingDto> list = videoRecordingDao
								.queryBuilder()
								.where(VideoRecordingDao.Properties.id.in(videoRecordingDto.getId()),
										VideoRecordingDao.Properties.owner.eq(currentUserId),
										VideoRecordingDao.Properties.type.eq("manual_group_recording")).list();
						if (list.isEmpty()) {
							videoRecordingDao.insertInTx(videoRecordingDto);
							OncamXmppConnection.getInstance().recordingQueuing("manual_group_recording");
						}

					}

					// The pending video row is deleted after a successful insert and also in the
					// catch block, so it is never left behind either way.
					OncamApplication.getInstance().getSession().getDbHelper().deleteRecordingVideo(recording);
				} catch (Exception e) {
					e.printStackTrace();
					OncamApplication.getInstance().getSession().getDbHelper().deleteRecordingVideo(recording);
				}
			}
		});

	}

	/**
	 * Only the first path is required. A second path is considered only when exactly two are
	 * passed, and any exception yields null.
	 */
	private String createThumbnail(String... filePaths) {
		String fileName = null;
		FileOutputStream out = null;
		try {
			if (filePaths == null || filePaths.length == 0) {
				return fileName;
			}

			OncamTnumbnailImage bitmapImg = OncamVideoFilePlayer.getThumbnailImage(filePaths[0]);
			if (bitmapImg == null) {
				return fileName;
			}

			Bitmap b1 = bitmapImg.toBitmap();

			Bitmap b2 = null;

			if (filePaths.length == 2) {
				bitmapImg = OncamVideoFilePlayer.getThumbnailImage(filePaths[1]);
				if (bitmapImg != null) {
					b2 = bitmapImg.toBitmap();
				}
			}

			Bitmap bImg = null;

			// A collage is attempted only when both thumbnails decoded. If joinHorizontal throws,
			// bImg stays null and the first thumbnail is used alone.
			if (b2 != null) {
				ArrayList<Bitmap> list = new ArrayList<Bitmap>();
				list.add(b1);
				list.add(b2);
				try {
					bImg = ImageCollage.joinHorizontal(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The first bitmap is recycled only when a collage replaced it. Otherwise it is the
			// image written below.
			if (bImg != null) {
				b1.recycle();
			} else {
				bImg = b1;
			}

			if (bImg != null) {
				File dirF = new File(CommonUtils.getVideoThumbnailFileDirPath());
				if (!dirF.exists()) {
					dirF.mkdirs();
				}
				// Named by System.nanoTime() so that repeated calls in the same directory get
				// distinct names.
				File f = new File(dirF, System.nanoTime() + ".png");
				out = new FileOutputStream(f);
				bImg.compress(Bitmap.CompressFormat.PNG, 100, out);
				// Only the bare file name is returned. Callers store it as the thumbnail path,
				// relative to the thumbnail directory.
				fileName = f.getName();
			}
		} catch (Exception e) {
			// no thumbnail on failure
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}
		}

		return fileName;
	}

	private void sendCompletionBroadcast(Context context) {
		// The action string differs from DOWNLOAD_COMPLETED_ACTION, so onReceive does not handle
		// this broadcast.
		Intent intent = new Intent("RecordingDownloadCompleted");
		intent.putExtra("message", "recording_completed");
		context.sendBroadcast(intent);
	}

	private void onDownloadCompleted(final String downloadId) {
		// All database work runs on DbTaskExecutor. Exceptions are only printed, which leaves the
		// download row in place.
		DbTaskExecutor.getInstance().submit(new Runnable() {

			@Override
			public void run() {
				try {
					DownloadDao downloadDao = CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao();
					String currentUserId = CommonUtils.getCurrentUserId();
					DownloadDto download = downloadDao
							.queryBuilder()
							.where(DownloadDao.Properties.Download_Id.eq(downloadId), DownloadDao.Properties.Owner.eq(currentUserId))
							.unique();

					if (download != null) {

						VideoRecordingDao dao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
						// The recording is looked up by id alone, while the download row was
						// matched on both id and owner.
						VideoRecordingDto dto = dao.queryBuilder().where(VideoRecordingDao.Properties.id.eq(downloadId)).unique();

						if (dto != null) {
							dto.setStatus("downloaded");
							dao.update(dto);

							// The download row is deleted only after its type-specific save
							// returns. Types other than these three keep both rows, with the
							// status already set to downloaded.
							if (dto.getType().equals("auto")) {
								saveAutoRecording(dto);
								downloadDao.delete(download);
							} else if (dto.getType().equals("manual_group_recording")) {
								saveGroupRecording(dto);
								downloadDao.delete(download);
							} else if (dto.getType().equals("manual_private_call_recording")) {
								attachDownloadedFile(dto);
								downloadDao.delete(download);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Creates an unread entry that counts as new (unreadCount 1), then bumps the notification
	 * counter and asks for the auto recordings to be fetched again.
	 */
	private void saveAutoRecording(VideoRecordingDto recording) {
		UnreadConversation uc = new UnreadConversation();
		uc.isAutoRecording = 1;
		uc.timestamp = recording.getTimestamp();
		uc.senderId = recording.getCallid();
		uc.mediaUrl = recording.getFilesRemote();
		uc.mediaDuration = recording.getLen() + "";
		// parseInt throws on a host id that is not numeric. The caller's catch then skips deleting
		// the download row.
		uc.from = Integer.parseInt(recording.getHostid());
		uc.unreadCount = 1;
		uc.messageType = "video";
		uc.deviceType = "";
		uc.sdCardMediaPath = recording.getFilesLocal();
		uc.sdCardThumbnailPath = createThumbnail(recording.getFilesLocal());
		// Replaces the length taken from the row with the playback duration read from the local
		// file.
		long duration = (long) OncamVideoFilePlayer.getPlaybackDuration(uc.sdCardMediaPath);
		uc.mediaDuration = String.valueOf(duration);
		OncamApplication.getInstance().getSession().getDbHelper().saveUnreadRecentCallMedia(uc);

		OncamXmppConnection.getInstance().increaseNotificationSquareValue("KEY_NEW_REQUESTED_AUTO_RECORD", "GotNewRequestedAutoRecord");
		OncamXmppConnection.getInstance().fatchAutoRecording(false);
	}

	/**
	 * Unlike the auto path, the entry's timestamp is the current time and it is saved as already
	 * read.
	 */
	private void saveGroupRecording(VideoRecordingDto recording) {
		UnreadConversation uc = new UnreadConversation();
		uc.timestamp = System.currentTimeMillis();
		uc.unreadCount = 0;
		uc.messageType = "video";
		uc.mediaUrl = recording.getFilesRemote();
		uc.sdCardMediaPath = recording.getFilesLocal();
		uc.senderId = recording.getCallid();

		uc.sdCardThumbnailPath = createThumbnail(recording.getFilesLocal());

		OncamApplication.getInstance().getSession().getDbHelper().saveUnreadRecentCallMedia(uc);

		// send event for repopulating cursor
		sendCompletionBroadcast(OncamApplication.getContext());
	}

	private void attachDownloadedFile(VideoRecordingDto recording) {
		String currentUserId = CommonUtils.getCurrentUserId();
		// Removes "_" plus the current user id from the row id to recover the upload id. For
		// example, "abc_42" for user "42" gives "abc".
		String uploadId = recording.getId().replace("_" + currentUserId, "");
		OnetoOneCallRecording oneToOneRecording = OncamApplication.getInstance().getSession().getDbHelper().getOneToOneRecording(uploadId);

		if (oneToOneRecording != null) {
			OnetoOneCallRecording.LocalFile file = new OnetoOneCallRecording.LocalFile();
			file.setUrl(recording.getFilesRemote());
			oneToOneRecording.setRemoteLocalFile(file);
			// The local file name set here is what finishDownload uses to locate the remote file
			// in the video directory.
			oneToOneRecording.getRemoteLocalFile().setName(new File(recording.getFilesLocal()).getName());
			oneToOneRecording.getRemoteLocalFile().setUploaded(true);

			OnetoOneCallRecording record = OncamApplication.getInstance().getSession().getDbHelper()
					.updateOneToOneRecordingRemoteFile(oneToOneRecording);
			// Reuses the same completion check as the upload path, so the call appears only when
			// the self file is also ready.
			finishDownload(record, OncamApplication.getContext());
		}
	}
}
