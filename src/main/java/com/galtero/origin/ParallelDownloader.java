/*
 * Queues download jobs as groups of URLs and has four worker threads, all sharing one bounded
 * queue, take them off it. Each public download method wraps its URL or URLs in a Group, sets
 * caching, cookie, memory-mode or user-object options on it, enqueues it and returns the group's
 * id, which removeGroup uses for cancelling. handleMessage runs on the main thread and passes each
 * message code defined here to snapshots of the registered file or memory listeners. getInstance
 * creates one instance lazily and shutdown discards it, so the next getInstance call builds a
 * fresh instance with new threads.
 */
package com.galtero.origin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calretra.calretra.R;
import com.galtero.GalteRoApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class ParallelDownloader implements Handler.Callback {
	
	/**
	 * Stays set until shutdown() clears it; getInstance() builds a new instance whenever it is
	 * null.
	 */
	private static ParallelDownloader mInstance=null;
	
	private Context mCaller;		// Контекст приложения, передаётся через конструктор.
	private ConnectivityMon mCMon;	// Монитор состояния сети.
	/**
	 * One worker per slot, each created and started in the constructor with the same queue;
	 * shutdown() sets the array to null.
	 */
	private ParallelDownload[] mThreads;
	/**
	 * Work queue shared by every worker, bounded at 1024 groups; add() in the download methods
	 * throws IllegalStateException instead of blocking when the queue is full.
	 */
	private LinkedBlockingQueue<Group> mGroups;
	
	private static final int PARALLELDOWNLOADER_THREADS=4;
	
	/**
	 * File-download listeners, also told about a missing SD card; they are called only from
	 * handleMessage, on the main looper.
	 */
	private ArrayList<IOnDownloadCompleteListener> mListeners;
	private Handler mLocal;
	
	private ArrayList<IOnDownloadToMemoryCompleteListener> mMemListeners;
	
	public static final boolean DEBUGOUTPUT=true;
	private Random mRNG=new Random();	// Передаётся в каждую создаваемую группу.
	
	// Коды сообщений для локального Handler'а.
	public static final int MSG_DOWNLOADCOMPLETED=201; 	// Скачка прошла успешно.
	public static final int MSG_ERROR_NOSDCARD=202;		// Внешний носитель отсутствует.
	public static final int MSG_ERROR_DOWNLOAD=203;		// При скачке произошла ошибка. В msg.obj лежит DownloadStreamInfo.
	public static final int MSG_DOWNLOADTOMEMORYCOMPLETED=204; // Скачка в память прошла успешно.
	public static final int MSG_DOWNLOADTOMEMORYFAILED=205; // Скачка в память не удалась.
	public static final int MSG_INSUFFICIENTSTORAGE=206;	// Нет свободного места на девайсе.
	public static final int MSG_UNKNOWNIOERROR=207;		// Неизвестная ошибка ввода-вывода.
	
	public static class DownloadStreamInfo {
		public String url;		// URL скачанного файла.
		public String local;		// Путь к локальному файлу.
		public Object user;			// Опциональный объект пользователя.
		public int groupId;
	}
	
	public static class DownloadMemoryInfo {
		public String url;				// URL файла, заданный при скачке в память.
		public byte data[];				// Сами данные.
		public Object user;				// Опциональный объект, с которым работает пользователь.
		public int groupId;
	}
	
	private ParallelDownloader(Context caller_context) {
		mCaller=caller_context;
		mThreads=new ParallelDownload[PARALLELDOWNLOADER_THREADS];
		mGroups=new LinkedBlockingQueue<Group>(1024);
		mListeners=new ArrayList<IOnDownloadCompleteListener>();
		// Results go to the main thread, whichever thread makes the first getInstance() call (the
		// full-issue thread may, after a shutdown, and then quits).
		mLocal=new Handler(Looper.getMainLooper(), this);
		
		mMemListeners=new ArrayList<IOnDownloadToMemoryCompleteListener>();
		
		mNoSDCardActivityAlreadyStarted=false;
		
		// The storage directories are created before any worker thread is started.
		GalteRoApplication.getInstance().createCacheAndFilesDirectories();
		
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			mThreads[i]=new ParallelDownload(this, mGroups);
			mThreads[i].setName("ParallelDownload("+i+")");
			// At minimum priority the scheduler favours other threads, such as the UI thread, over
			// downloading.
			mThreads[i].setPriority(Thread.MIN_PRIORITY);
			mThreads[i].start();
		}
		
		mCMon=ConnectivityMon.getInstance();
	}
	
	/**
	 * Lazy creation with the application as context, so the first call also starts all four
	 * workers.
	 */
	public static ParallelDownloader getInstance() {
		if (mInstance==null) {
			mInstance=new ParallelDownloader(GalteRoApplication.getInstance());
		}
		return mInstance;
	}
	
	/**
	 * Drops the queued groups and all listeners and interrupts each worker; clearing mInstance
	 * makes the next getInstance() build a new downloader with new threads rather than reuse this
	 * one.
	 */
	public void shutdown() {
		synchronized (mGroups) {
			mGroups.clear();
		}
		mListeners.clear();
		mMemListeners.clear();
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			mThreads[i].interrupt();
		}
		mThreads=null;
		mInstance=null;
	}
	
	/**
	 * Single-URL variant: need_cache goes to setCacheable, and the returned id is the handle for
	 * removeGroup().
	 */
	public int download(String url, boolean need_cache, int issueId) {
		ArrayList<String> ar=new ArrayList<String>();
		ar.add(url);
		Group g=new Group(ar, mRNG, issueId);
		g.setCacheable(need_cache);
		mGroups.add(g);
		return g.getId();
	}
	
	public int download(String url, boolean need_cache, int issueId, Object user_data) {
		ArrayList<String> ar=new ArrayList<String>();
		ar.add(url);
		Group g=new Group(ar, mRNG, issueId);
		g.setCacheable(need_cache);
		g.setUserObject(user_data);
		mGroups.add(g);
		return g.getId();
	}
	
	public int downloadGroup(List<String> urls, boolean need_cache, int issueId) {
		Group g=new Group(urls, mRNG, issueId);
		g.setCacheable(need_cache);
		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroup(List<String> urls, boolean need_cache, int issueId, Object user_data) {
		Group g=new Group(urls, mRNG, issueId);
		g.setCacheable(need_cache);
		g.setUserObject(user_data);
		mGroups.add(g);
		return g.getId();
	}
	
	/**
	 * Downloads that carry cookies are never cacheable, in both the single and the group variant.
	 */
	public int downloadWithCookies(String url, int issueId, String cookies) {
		ArrayList<String> ar=new ArrayList<String>();
		ar.add(url);
		Group g=new Group(ar, mRNG, issueId);
		g.setCacheable(false);
		g.setCookieString(cookies);
		mGroups.add(g);
		return g.getId();
	}
	
	public int downloadGroupWithCookies(List<String> urls, int issueId, String cookies) {
		Group g=new Group(urls, mRNG, issueId);
		g.setCacheable(false);
		g.setCookieString(cookies);
		mGroups.add(g);
		return g.getId();
	}
	
	// Скачка с постоянным (не временным) кэшированием.
	public int downloadPersistently(String url, int issueId, Object user_data) {
		// Cacheable with temporary caching switched off, unlike download(), which only calls
		// setCacheable.
		ArrayList<String> ar=new ArrayList<String>();
		ar.add(url);
		Group g=new Group(ar, mRNG, issueId);
		
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user_data);
		mGroups.add(g);
		return g.getId();
	}

	// Скачка группы файлов с постоянным (не временным) кэшированием.
	public int downloadGroupPersistently(List<String> urls, int issueId, Object user_data) {
		Group g=new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user_data);
		mGroups.add(g);
		return g.getId();
	}
	
	// Данные приходят асинхронно через слушателей IOnDownloadToMemoryCompleteListener.
	public int downloadToMemory(String url, Object user_data) {
		ArrayList<String> ar=new ArrayList<String>();
		ar.add(url);
		// Memory downloads use issue id -1 and memory mode, so their results arrive as
		// DownloadMemoryInfo through the memory listeners, not the file listeners.
		Group g=new Group(ar, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user_data);
		mGroups.add(g);
		return g.getId();
	}
	
	// Скачка в память с куками.
	public int downloadToMemoryWithCookies(String url, Object user_data, String cookies) {
		ArrayList<String> ar=new ArrayList<String>();
		ar.add(url);
		Group g=new Group(ar, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user_data);
		g.setCookieString(cookies);
		mGroups.add(g);
		return g.getId();
	}
	
	// Данные приходят асинхронно через слушателей IOnDownloadToMemoryCompleteListener.
	public int downloadGroupToMemory(List<String> urls, Object user_data) {
		Group g=new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user_data);
		mGroups.add(g);
		return g.getId();
	}
	
	public int downloadGroupToMemoryWithCookies(List<String> urls, Object user_data, String cookies) {
		Group g=new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user_data);
		g.setCookieString(cookies);
		mGroups.add(g);
		return g.getId();
	}
	
	/**
	 * Removes only the first queued group with this id, then asks every live worker to cancel it
	 * as well, which covers a group that a worker has already taken off the queue; an unknown id
	 * removes nothing from the queue.
	 */
	public void removeGroup(int id) {
		Iterator<Group> gIt=mGroups.iterator();
		while (gIt.hasNext()) {
			Group g=gIt.next();
			if (g.getId()==id) {
				gIt.remove();
				break;
			}
		}
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			ParallelDownload th=mThreads[i];
			if (th!=null && th.isAlive()==true) {
				th.checkGroupAndCancel(id);
			}
		}
	}
	
	/**
	 * Listeners keep insertion order and can be registered twice, in which case they are called
	 * twice per event.
	 */
	public void addListener(IOnDownloadCompleteListener l) {
		mListeners.add(l);
	}
	
	/**
	 * ArrayList.remove drops only the first matching registration of a duplicated listener.
	 */
	public void removeListener(IOnDownloadCompleteListener l) {
		mListeners.remove(l);
	}
	
	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l) {
		mMemListeners.add(l);
	}
	
	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l) {
		mMemListeners.remove(l);
	}
	
	/**
	 * Returning false for an unknown code lets the Handler fall back to its own handleMessage;
	 * every known code is consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		DownloadStreamInfo dsi=null;
		DownloadMemoryInfo mem=null;
		boolean rt=true;
		switch (msg.what) {
		case MSG_DOWNLOADCOMPLETED:
			dsi=(DownloadStreamInfo) msg.obj;
			// A completion with a nonzero arg1 reaches no listener.
			if (msg.arg1==0) {
				callOnDownloadComplete(dsi);
			}
			break;
		case ParallelDownloader.MSG_DOWNLOADTOMEMORYCOMPLETED:
			mem=(ParallelDownloader.DownloadMemoryInfo) msg.obj;
			callOnDownloadToMemoryCompleted(mem);
			break;
			
			
		case ParallelDownloader.MSG_DOWNLOADTOMEMORYFAILED:
			mem=(ParallelDownloader.DownloadMemoryInfo) msg.obj;
			callOnDownloadToMemoryFailed(mem);
			break;
			
		case ParallelDownloader.MSG_ERROR_NOSDCARD:
			// One flag guards all three storage errors: whichever of MSG_ERROR_NOSDCARD,
			// MSG_INSUFFICIENTSTORAGE or MSG_UNKNOWNIOERROR arrives first is handled, and any
			// later one is ignored for the life of this instance.
			if (!mNoSDCardActivityAlreadyStarted) {
				mNoSDCardActivityAlreadyStarted=true;
				
				callOnNoSDCard();
			}
			break;
			
		case ParallelDownloader.MSG_ERROR_DOWNLOAD:
			dsi=(DownloadStreamInfo) msg.obj;
			callOnErrorDownload(dsi);
			break;
			
		case ParallelDownloader.MSG_INSUFFICIENTSTORAGE:
			if (!mNoSDCardActivityAlreadyStarted) { 
				mNoSDCardActivityAlreadyStarted=true;
				// Passes a message resource to finishAll instead of notifying listeners.
				GalteRoApplication.getInstance().finishAll(R.string.exit_oninsufficientstorage);
			}
			break;
			
		case ParallelDownloader.MSG_UNKNOWNIOERROR:
			if (!mNoSDCardActivityAlreadyStarted) {
				mNoSDCardActivityAlreadyStarted=true;
				GalteRoApplication.getInstance().finishAll(R.string.exit_unknownioerror);
			}
			break;
		default:
			rt=false;
			break;
		}
		return rt;
	}
	
	public Context getParentContext() {
		return mCaller;
	}
	
	public Handler getLocalHandler() {
		return mLocal;
	}
	
	public ConnectivityMon getConnectivityMonitor() {
		return mCMon;
	}
	
	/**
	 * Snapshot of the list, or null when it is empty, so a listener that adds or removes listeners
	 * inside its callback does not disturb the loop over the current array.
	 */
	private IOnDownloadCompleteListener[] listCopy(ArrayList<IOnDownloadCompleteListener> l) {
		IOnDownloadCompleteListener[] ret=null;
		final int j=l.size();
		if (j>0) {
			ret=new IOnDownloadCompleteListener[j];
			l.toArray(ret);
		}
		return ret;
	}
	
	private void callOnDownloadComplete(DownloadStreamInfo info) {
		IOnDownloadCompleteListener[] current=listCopy(mListeners);
		if (current!=null) {
			for (int i=0; i<current.length; i++) {
				current[i].onDownloadCompleteListener(info);
			}
		}
	}
	
	private void callOnErrorDownload(DownloadStreamInfo info) {
		IOnDownloadCompleteListener[] current=listCopy(mListeners);
		if (current!=null) {
			for (int i=0; i<current.length; i++) {
				current[i].onErrorDownloadListener(info);
			}
		}
	}
	
	/**
	 * Same snapshot approach inline: the array is sized from the list and filled before any
	 * callback runs.
	 */
	private void callOnDownloadToMemoryCompleted(DownloadMemoryInfo info) {
		int j=mMemListeners.size();
		if (j>0) {
			IOnDownloadToMemoryCompleteListener[] memListeners=new IOnDownloadToMemoryCompleteListener[j];
			mMemListeners.toArray(memListeners);
			for (int i=0; i<j; i++) {
				memListeners[i].onDownloadToMemoryCompletionListener(info);
			}
		}
	}
	
	private void callOnDownloadToMemoryFailed(DownloadMemoryInfo info) {
		int j=mMemListeners.size();
		if (j>0) {
			IOnDownloadToMemoryCompleteListener[] memListeners=new IOnDownloadToMemoryCompleteListener[j];
			mMemListeners.toArray(memListeners);
			for (int i=0; i<j; i++) {
				memListeners[i].onDownloadToMemoryErrorListener(info);
			}
		}
	}
	
	/**
	 * Only a new instance, created after shutdown(), starts with this flag false again.
	 */
	private boolean mNoSDCardActivityAlreadyStarted=false;	// Чтобы фатальная ошибка хранилища обрабатывалась только один раз.
	private void callOnNoSDCard() {
		IOnDownloadCompleteListener[] current=listCopy(mListeners);
		if (current!=null) {
			for (int i=0; i<current.length; i++) {
				current[i].onNoSDCardListener();
			}
		}
	}
	
}
