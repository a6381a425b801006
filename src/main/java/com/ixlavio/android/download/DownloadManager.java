/*
 * Runs resumable HTTP downloads for the current user's rows in the download table on a worker
 * pool, and saves progress back to those rows. The singleton's constructor queues every unfinished
 * row, and enqueue and enqueueAll add new ones. A shared paused flag makes workers stop between
 * buffer reads and makes pauseDownloading drop the queued tasks. resumeDownloading then reloads
 * the unfinished rows from the database. The executor hooks track the ids of running tasks and
 * broadcast RECORDING_DOWNLOAD_COMPLETED when a download ends as success.
 */
package com.ixlavio.android.download;

import static com.ixlavio.android.util.CommonUtils.getCurrentUserId;
import static com.ixlavio.android.util.UiUtils.logLn;

import android.content.Intent;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.DownloadDao.Properties;
import com.ixlavio.android.usercache.DownloadDto;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {


	/**
	 * Each read and write moves at most this many bytes, so after a pause a worker handles at most
	 * one more chunk.
	 */
	private static final int BUFFER_SIZE = 10240;
	private static final int CORE_POOL_SIZE = 4;
	private static final int MAX_POOL_SIZE = 5;
	private static final long KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed manager.
	 */
	private static volatile DownloadManager instance;
	/**
	 * Workers read this flag before every buffer read without taking a lock; the pause and resume
	 * methods write it under the manager's monitor.
	 */
	private volatile boolean paused = false;
	/**
	 * The queue orders tasks by compareTo, so only DownloadTask, which is Comparable, may be
	 * submitted. Every priority is 10, so the order among waiting tasks is left to the queue.
	 */
	private PriorityBlockingQueue<Runnable> taskQueue =
			new PriorityBlockingQueue<Runnable>();
	/** Ids of the rows whose task is running, guarded by this manager. */
	private final Set<String> running = new HashSet<String>();
	/**
	 * A PriorityBlockingQueue never reports itself full, so tasks beyond the four core threads
	 * wait in it instead of starting a fifth thread.
	 */
	private ThreadPoolExecutor executor =
			new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
					KEEP_ALIVE_TIME, KEEP_ALIVE_UNIT, taskQueue,
					new RejectedExecutionHandler() {
						@Override
						public void rejectedExecution(
								Runnable task, ThreadPoolExecutor executor) {
							if (task instanceof DownloadTask) {
								logLn("PM : OncamDownloadManager : " +
										"rejectedExecution " + task.toString());
							}  else {
								logLn("PM : OncamDownloadManager : rejectedExecution");
							}
						}
					}) {
				@Override
				protected void beforeExecute(Thread t, Runnable task) {
					super.beforeExecute(t, task);
					if (task instanceof DownloadTask) {
						synchronized (DownloadManager.this) {
							// Recording the id before run starts lets resumeDownloading skip rows
							// whose worker is still active.
							running.add(((DownloadTask) task).getDownloadId());
						}
						logLn("PM : OncamDownloadManager : beforeExecute "
								+ task.toString());
					}  else {
						logLn("PM : OncamDownloadManager : beforeExecute");
					}
				}
				@Override
				protected void afterExecute(Runnable task, Throwable t) {
					super.afterExecute(task, t);
					if (task instanceof DownloadTask) {
						DownloadTask ended = (DownloadTask) task;
						synchronized (DownloadManager.this) {
							running.remove(ended.getDownloadId());
							// a resume while this task was stopping for the pause left its row to it
							if (!paused && "pause".equals(ended.dto.getDownloadStatus())) {
								execute(new DownloadTask(ended.dto));
							}
						}
					}
					 // run catches its own exceptions, so t is set only for throwables that escape
					 // it.
					 if (t != null) {
						logLn("PM : OncamDownloadManager : afterExecute "
								+ ": Exception " + t.getMessage());
					} else if(task instanceof DownloadTask) {
						 logLn("PM : OncamDownloadManager : afterExecute "
								 + task.toString());
						 final DownloadTask downloadTask = (DownloadTask)task;
						 // The status is the one run stored just before returning; only success
						 // leads to the completion broadcast, which carries the downloadId extra.
						 if (downloadTask.dto.getDownloadStatus()
								 .equals("success")) {
							 final AsyncNetworkThread handler =
									 AsyncNetworkThread.getInstance
											 (AsyncNetworkThread
															 .ThreadNameSuffix
															 .MAIN_THREAD_NAME);
							 handler.post(new Runnable() {
									 @Override
									 public void run() {
										 try {
											 Intent intent = new Intent();
											 intent.setAction
													 ("RECORDING_DOWNLOAD_COMPLETED");
											 intent.putExtra("downloadId",
													 downloadTask.getDownloadId());
											 OncamApplication.getContext()
													 .sendBroadcast(intent);
										 } catch (Exception e) {
											 e.printStackTrace();
										 }
									 }
								 });
							}
					}  else {
							logLn("PM : OncamDownloadManager : afterExecute");
						}
				}
			};
	private DownloadManager() {
		// Loads the current user's rows that are not success, newest timestamp first, and submits
		// each one, so failed and paused downloads are retried too.
		List<DownloadDto> tasks  = CacheHelper.getInstance
				(OncamApplication.getContext()).getDownloadDao().queryBuilder().where
				(Properties.Owner.eq(getCurrentUserId()),
						Properties.Download_Status.notIn("success"))
				.orderDesc(Properties.Timestamp)
				.list();
		for (DownloadDto task : tasks) {
			 executor.execute(new DownloadTask(task));
		}
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

	public void pauseDownloading() {
		synchronized (instance) {
			if (!paused) {
				paused = true;
				// Only waiting tasks are dropped; running ones see the flag before their next read
				// and save a pause status.
				executor.getQueue().clear();
				 logLn("PM : OncamDownloadManager : pauseDownloading ");
			}
		}
	}

	/**
	 * The dropped tasks are not kept, so unfinished rows are read again from the database. Each
	 * restarts from its stored offset; a row whose task is still running is left to that task.
	 */
	public void resumeDownloading() {
		synchronized (instance) {
			if (paused) {
				paused = false;
				 logLn("PM : OncamDownloadManager : resumeDownloading ");
				List<DownloadDto> tasks  = CacheHelper
						.getInstance
						(OncamApplication.getContext()).getDownloadDao
						().queryBuilder().where(Properties.Owner.eq
						(getCurrentUserId()),
						Properties.Download_Status.
								notIn("success"))
						.orderDesc(Properties.Timestamp)
						.list();
				for (DownloadDto task : tasks) {
					if (!running.contains(task.getDownloadId())) {
						executor.execute(new DownloadTask(task));
					}
				}
			}
		}
	}

	public void enqueue(DownloadDto dto) {
		if (dto == null || dto.getRemoteUrl() == null ||
				dto.getLocalPath() == null) return;
		synchronized (instance) {
			// While paused the dto is only logged. Because resume reads from the database, it runs
			// later only if its row is already stored as unfinished for the current user.
			if (paused) {
				 logLn("PM : OncamDownloadManager : post"
						 + " pause Downloading");
			} else {
				logLn("PM : OncamDownloadManager : post" + dto);
				executor.execute(new DownloadTask(dto));
			}
		}

	}

	public void enqueueAll(List<DownloadDto> dtos) {
		synchronized (instance) {
			if (paused) {
				 logLn("PM : OncamDownloadManager : post "
						 + "pause Downloading");
			} else {
				for (DownloadDto dto : dtos) {
					// An invalid entry is skipped while the rest of the list is still queued.
					if (dto == null || dto.getRemoteUrl() ==
							null || dto.getLocalPath() == null) continue;
					logLn("PM : OncamDownloadManager : post" + dto);
					executor.execute(new DownloadTask(dto));
				}
			}
		}
	}

	private void updateStatus(DownloadDto dto) {
		try {
			// Failures are logged and swallowed, so a failed save does not end run with an
			// exception.
			CacheHelper.getInstance(OncamApplication.getContext())
					.getDownloadDao().update(dto);
		} catch (Exception e) {
			 logLn("PM : OncamDownloadManager : "
					 +"updateStatus : Exception "+e.getMessage()+", ");
		}
	}

	class DownloadTask implements Comparable, Runnable {

		/**
		 * Every task keeps this default, so compareTo returns 0 for any pair.
		 */
		private int priority = 10;
		private DownloadDto dto;
		private URL url;
		private String downloadId;

		@Override
		public int compareTo(Object o) {
			return comparePriority((DownloadTask)o);
		}

		public DownloadTask(DownloadDto dto) {
			this.dto = dto;
			downloadId = dto.getDownloadId();
		}

		public int getPriority() {
			return priority;
		}

		public String getDownloadId() {
			return downloadId;
		}
		@Override
		public void run() {
			BufferedInputStream in = null;
			RandomAccessFile fos = null;
			try {
				// Errors while creating the directory are ignored and do not stop the download.
				File dir = new File(CommonUtils.getVideoFileDirPath());
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (Exception ex) {

			}
			try {
				url = new URL(dto.getRemoteUrl());
				HttpURLConnection connection =
						(HttpURLConnection) url.openConnection();
				// A stored offset asks the server for the rest of the file; for example, offset
				// 5000 sends Range: bytes=5000-.
				if (dto.getOffset() != 0) {
					String range =
							dto.getOffset() + "-";
					connection.setRequestProperty("Range", "bytes=" + range);
					 logLn("PM : OncamDownloadManager : run : "
							 +"Range : bytes=" + range);
				}connection.connect();
				// A server that ignores the range sends the whole file, so writing starts over.
				if (dto.getOffset() != 0 && connection.getResponseCode()
						== HttpURLConnection.HTTP_OK) {
					// Resetting to 0 also makes the next block store a fresh total length and
					// makes writing start at the file's beginning.
					dto.setOffset(0L);
				}

				if(dto.getOffset() == 0) {
					// A length the server does not report comes back as -1 and is stored as the
					// total.
					int contentLength = connection.getContentLength();
					dto.setTotalLength(contentLength);
					 logLn("PM : OncamDownloadManager : run : ContentLength="
							 + contentLength + " : "+dto);
				}

				in = new BufferedInputStream(connection.getInputStream());

				String path = dto.getLocalPath();

				fos = new RandomAccessFile(path,"rw");
				// Writing resumes at the stored offset, so bytes already on disk are kept.
				fos.seek(dto.getOffset());
				byte data[] = new byte[BUFFER_SIZE];
				int count = 0;
				// Shadows the manager's field, so the flag value that ended the loop is still
				// known after it.
				boolean paused;
				// stop reading as soon as the manager is paused
				while (!(paused = getInstance().paused) &&  (count = in.read
						(data, 0, BUFFER_SIZE)) != -1){
					fos.write(data, 0, count);
					// The offset advances with each chunk, so the value saved at the end marks
					// where the next run resumes.
					dto.setOffset(dto.getOffset() + count);
				}

				if (paused) {
					// A pause with the offset equal to the total counts as done, for example 20480
					// of 20480 bytes written before the next read. A pause with no bytes written,
					// or with any shortfall, is saved as pause.
					if (dto.getOffset() == 0) {
						dto.setDownloadStatus("pause");
					} else if (dto.getOffset().longValue()
							== dto.getTotalLength().longValue()) {
						dto.setDownloadStatus("success");
					} else {
						dto.setDownloadStatus("pause");
					}
				} else {
					dto.setDownloadStatus("success");
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception marks the row fail; since that is not success, the constructor and
				// resumeDownloading pick it up again.
				dto.setDownloadStatus("fail");
				 logLn("PM : OncamDownloadManager : run : "+"Exception "
						 +ex.getMessage() +" : "+toString());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
					}
				}
			}
			// Status and offset are saved after both streams are closed, whatever the outcome.
			updateStatus(dto);
			 logLn("PM : OncamDownloadManager : run end "+toString());
		}

		public int comparePriority(DownloadTask another) {
			return new Integer(this.getPriority()).compareTo
					(new Integer(another.getPriority()));
		}

		@Override
		public String toString() {
			return "DownloadThread{" +
					"dto=" + dto +
					", id='" + downloadId + '\'' +
					'}';
		}
	}
}
