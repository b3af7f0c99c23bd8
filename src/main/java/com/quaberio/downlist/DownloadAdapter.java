/*
 * Binds rows of a download-manager cursor into list items showing an icon, title, sizes, a
 * progress bar, status text and an operation button, and handles taps on them. Column indexes are
 * looked up once, in the constructor. bindView reads the row at mCursor's current position and
 * stores that position in the views' tags; the click listeners move the shared mCursor back to
 * that row before acting. Depending on the status, the operation button pauses, resumes, installs,
 * or offers to delete or restart. The delete button asks for confirmation. Deleting also drops the
 * title's entry from TimeData.downingMap, which bindView fills with one GameManagement per title.
 */
package com.quaberio.downlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaberio.alarm.AsynImageLoader;
import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;
import com.quaberio.model.GameManagement;
import com.quaberio.providers.DownloadManager;
import com.quaberio.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DownloadAdapter extends CursorAdapter implements
		DialogInterface.OnCancelListener {
	/**
	 * Decoded on the first call to getBitmap, then reused as the placeholder for every icon load.
	 */
	private Bitmap defaulIcon;
	private int mIdColumnId;
	private int mTitleColumnId;
	private int mStatusColumnId;
	private int mTotalBytesColumnId;
	private int mCurrentBytesColumnId;
	private int mLocalUriColumnId;
	/**
	 * Holds the same COLUMN_REASON index as mReasonColumnId. getErrorMessage reads through this
	 * one, while the status and button labels read through mReasonColumnId.
	 */
	private int mReasonColumndId;
    private int mDesColumnId;
    private int mReasonColumnId;
	/**
	 * All reads, and the listeners' moveToPosition calls, go through this reference, so its
	 * position changes whenever a row is bound or tapped.
	 */
	private Cursor mCursor;
	private DownloadManager mDownloadManager;
	private Context mContext;

	public DownloadAdapter(Context context, Cursor cursor, DownloadManager md) {
		// The third argument is CursorAdapter's autoRequery flag.
		super(context, cursor, true);
		this.mContext = context;
		this.mCursor = cursor;
		this.mDownloadManager = md;

		// With a null cursor every index stays 0. getColumnIndexOrThrow throws
		// IllegalArgumentException if any listed column is missing.
		if (haveCursors()) {
			mIdColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            mDesColumnId = cursor
                            .getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION);
			mTitleColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
			mStatusColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
			mReasonColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
			mTotalBytesColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_BYTES);
			mCurrentBytesColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			mLocalUriColumnId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
			mReasonColumndId = cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
		}
	}

	private boolean haveCursors() {
		return mCursor != null;
	}

	public View newView() {
		return LayoutInflater.from(mContext).inflate(
				R.layout.show_downgame, null);
	}

	
	public void bindView(View convertView, Cursor cursor) {
         mCursor.getLong(mIdColumnId);
         String title = mCursor.getString(mTitleColumnId);
         String desstr = mCursor.getString(mDesColumnId);
	 	 long totalBytes = mCursor.getLong(mTotalBytesColumnId);
		 long currentBytes = mCursor.getLong(mCurrentBytesColumnId);
		 int status = mCursor.getInt(mStatusColumnId);
	 	 int pos = mCursor.getPosition();
	 	 
	     // The first bind of a title registers a GameManagement under that title; later binds keep
	     // the existing entry. Because titles are the keys, downloads with equal titles share one
	     // entry.
	     if(TimeData.getInstance().downingMap.get(title)==null){
	    	 GameManagement gm = new GameManagement(); 
	    	 gm.setTitle(title);
	    	 TimeData.getInstance().downingMap.put(title, gm);
	     }
	 	
        retrieveAndSetIcon(convertView,desstr);
		 if (title.length() == 0)
		 title = "未知";
		 
		 setTextForView(convertView, R.id.kf_downgamename,title);
		   int progress = getProgressValue(totalBytes,currentBytes);
		   // A pending download shows an indeterminate bar; every other state sets the percentage
		   // from getProgressValue.
		   boolean indeterminate = (status == DownloadManager.STATUS_PENDING);

		   
		   ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.down_proo);
		   
		   progressBar.setVisibility(View.VISIBLE);

	       progressBar.setIndeterminate(indeterminate);
		   if (!indeterminate) {
	  	            progressBar.setProgress(progress);
		   }
		   
		   // Terminal states hide the bar, overriding the VISIBLE set just above.
		   if(status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_SUCCESS_NONEJOY ){
			    progressBar.setVisibility(View.GONE); 
		   }else{
			    progressBar.setVisibility(View.VISIBLE);
		   }
		
		   setTextForView(convertView, R.id.kf_dwongamesize,
					getSizeText(totalBytes));
		   // The banben view shows the bytes downloaded so far. A negative count gives empty text
		   // through getSizeText.
		   setTextForView(convertView, R.id.banben,
					getSizeText(currentBytes));
	       
		   // The zhuangtai tag caches the status last drawn into this view. On a fresh view (null
		   // tag), this branch sets up the status text, button text, operation image, delete
		   // button and the view's position tag. Afterwards those are redrawn only when the status
		   // differs, so plain progress updates do not touch the image or its listener.
		   if(convertView.findViewById(R.id.zhuangtai).getTag() == null){
			   setTextForView(convertView, R.id.zhuangtai, getStatusText(status));
			   convertView.findViewById(R.id.zhuangtai).setTag(status);
			   setTextForView(convertView,R.id.caozuo,getButtonText(status));
			   setImageforView((ImageView)convertView.findViewById(R.id.down_img), status , pos);
			   
			   convertView.findViewById(R.id.del_img).setVisibility(View.VISIBLE);
			   convertView.findViewById(R.id.del_img).setOnClickListener(mDelListener);
			   convertView.setTag(pos);
		   }
		   else if( (Integer)(convertView.findViewById(R.id.zhuangtai).getTag()) !=  status ){
			   
			   setTextForView(convertView, R.id.zhuangtai, getStatusText(status));
			   convertView.findViewById(R.id.zhuangtai).setTag(status);
			      
			   setTextForView(convertView,R.id.caozuo,getButtonText(status)); 
			   
			   setImageforView((ImageView)convertView.findViewById(R.id.down_img), status ,pos);
		   }
		   // These tags are refreshed on every bind, so a tap resolves to the row this view shows
		   // now, even after the view has been recycled.
		   convertView.findViewById(R.id.down_img).setTag(pos);
		   convertView.findViewById(R.id.del_img).setTag(pos);
	}
	

	/**
	 * Multiplies before dividing so that integer division keeps precision, and uses long
	 * arithmetic. Example: 512 of 2048 bytes gives 100*512/2048 = 25. A total of -1 gives 0.
	 */
	public int getProgressValue(long totalBytes, long currentBytes) {
		return  totalBytes == -1 ? 0 : (int)(100*currentBytes/totalBytes);
	}
	/**
	 * Formats non-negative byte counts; negative values, such as -1, give an empty string.
	 */
	private String getSizeText(long currentBytes) {
		String sizeText = "";
		if (currentBytes >= 0) {
			sizeText = Formatter.formatFileSize(mContext, currentBytes);
		}
		return sizeText;
	}

	/**
	 * Maps a status to its label. Any status not listed throws IllegalStateException, so a new
	 * status value must be added here and in getButtonText, which throws in the same way.
	 */
	private String getStatusText(int status) {
		String text = "";
		switch (status) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			text = "正在下载";
			break;
		case DownloadManager.STATUS_PAUSED:
			text = (mCursor.getInt(mReasonColumnId) == DownloadManager.PAUSED_QUEUED_FOR_WIFI) ? "暂停"
					: "暂停";
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
		case DownloadManager.STATUS_SUCCESS_NONEJOY:
			text = "下载完成";
			break;
		case DownloadManager.STATUS_FAILED:
			text = "出错";
			break;
		default:
			throw new IllegalStateException("Unknown status: "
					+ mCursor.getInt(mStatusColumnId));
		}
		return text;
	}
	
	public void checkApk(int currentStatus , Uri uri , long id){
		System.out.println("status:"+currentStatus+" "+"success:"+DownloadManager.STATUS_SUCCESSFUL);
	}
	
	private String getButtonText(int status) {
		String text = "";
		switch (status) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			text = "暂停";
			break;
		case DownloadManager.STATUS_PAUSED:
			text = (mCursor.getInt(mReasonColumnId) == DownloadManager.PAUSED_QUEUED_FOR_WIFI) ? "继续"
					: "继续";
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
		case DownloadManager.STATUS_SUCCESS_NONEJOY:
			text = "安装";
			break;
		case DownloadManager.STATUS_FAILED:
			text = "删除";
			break;
		default:
			throw new IllegalStateException("Unknown status: "
					+ mCursor.getInt(mStatusColumnId));
		}
		return text;
	}

	/**
	 * Looks for a locally stored copy under the name Tools.getImageName derives from the URL. Only
	 * when ReadBitmap returns null does it start an asynchronous load through getBitmap.
	 */
	private void retrieveAndSetIcon(View convertView, String url) {
		System.out.println("url:" + url);
		ImageView iconView = (ImageView) convertView
				.findViewById(R.id.kf_downgameicon);
		System.out.println("new pic url:" + url);
		String imagename = Tools.getImageName(url);
		Bitmap tembitmap = Tools.ReadBitmap(imagename);
		if (tembitmap != null)
		    iconView.setBackgroundDrawable(new BitmapDrawable(tembitmap));
		else{
		    System.out.println("本地没有！");
                getBitmap(url, iconView);
			    
		}
	}

	/**
	 * Chooses the operation icon for the status and tags the view with the row position. An
	 * unlisted status leaves id at 0 and keeps the current image, but the click listener is still
	 * attached.
	 */
	private void setImageforView(ImageView view, int status ,int pos) {
		int id = 0;
		switch (status) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			id = R.drawable.pausebut;
			break;
		case DownloadManager.STATUS_PAUSED:
			id = R.drawable.ic_send_pressed;
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
		case DownloadManager.STATUS_SUCCESS_NONEJOY:
			id = R.drawable.chk_install; 
			break;
		case DownloadManager.STATUS_FAILED:
			id = R.drawable.delete_btn;
			break;
		}
		if (id != 0) {
			view.setTag(pos);
			setImageView(view, id);
		}
		view.setOnClickListener(mOperationListener);

	}

	/**
	 * Clearing the old drawable's callback detaches it from the view before the new resource
	 * replaces it.
	 */
	private void setImageView(ImageView downb, int imgId) {
		Drawable drawable = downb.getDrawable();
		if (drawable != null)
			drawable.setCallback(null);
		downb.setImageResource(imgId);
		downb.setVisibility(View.VISIBLE);
	}

	private void setImageView(ImageView downb, String imgurl) {
		Drawable bd = downb.getDrawable();
		if (bd != null) {
			bd.setCallback(null);
		}
		if (imgurl.equals("")) {
			downb.setBackgroundResource(R.drawable.auto_serial_image_bg);
		} else {
				if(downb.getTag()==null){
					getBitmap(imgurl,downb);	
					downb.setVisibility(View.VISIBLE);
				}
		}
	}
	
	/**
	 * A picurl that does not start with "http" is treated as relative and prefixed with
	 * TimeData.server, so "img/a.png" becomes server + "img/a.png"; full URLs are used as they
	 * are. Each call creates a new AsynImageLoader whose Handler belongs to the calling thread,
	 * and passes defaulIcon as the placeholder.
	 */
	public void getBitmap(final String picurl , final ImageView imageView){
		if (defaulIcon == null) {
			defaulIcon = BitmapFactory.decodeResource(
					mContext.getResources(),
					R.drawable.auto_serial_image_bg);
		}
		
		String url="";
		if(!picurl.startsWith("http")){				
			 StringBuffer stringb = new StringBuffer();
			 stringb.append(TimeData.getInstance().server);
			 stringb.append(picurl);
			 url = stringb.toString();
		}else{
			 url = picurl;
		}
		
	// 加载器从ImageView的tag中读取图片地址
	imageView.setTag(url);
	System.out.println("icon url:" + url);
	AsynImageLoader mImageAsynLoader = new AsynImageLoader(new Handler());
	mImageAsynLoader.loadBitmap(imageView,defaulIcon);
}

	/**
	 * Silently skips ids that are missing from the row layout.
	 */
	private void setTextForView(View parent, int textViewId, String text) {
		TextView view = (TextView) parent.findViewById(textViewId);
		if (view != null)
			view.setText(text);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindView(view, cursor);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {

	}
	/**
	 * Maps the reason column to a message. Codes not listed get the generic unknown-error text.
	 * For two of the codes, the text depends on whether the file sits on external storage.
	 */
	private String getErrorMessage(Cursor cursor){
		System.out.println("错误代码："+cursor.getInt(mReasonColumndId));
    	switch (cursor.getInt(mReasonColumndId)){
    	case 1006:
    		return isOnExternalStorage(cursor) ?  "无法完成下载。没有在外部存储足够的空间。" :  "无法完成下载。没有足够的空间内部下载存储。";
    	case 1007:
    		return "外部媒体不可用。";
    	case 1008:
    		return "下载中断。它不能被恢复。";
    	case 1009:
    		return  isOnExternalStorage(cursor)? "目标文件已经存在。" : "未知错误" ;
    	default:
    		return "未知错误";
    	}
    }
	private View.OnClickListener mOperationListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Moves the shared cursor to the tapped row before reading it, so the action follows
			// the status the cursor holds now, not the one drawn in the view.
			mCursor.moveToPosition((Integer)v.getTag());
			System.out.println("点击了bbbb"+mCursor.getString(mTitleColumnId));
			long id=mCursor.getInt(mIdColumnId);
			switch (mCursor.getInt(mStatusColumnId)) {
	      	
	        case DownloadManager.STATUS_PENDING:
	        case DownloadManager.STATUS_RUNNING:
	        	mDownloadManager.pauseDownload(id);
	          break;
	          
	        case DownloadManager.STATUS_PAUSED:
	        	
	         	  mDownloadManager.resumeDownload(id);
	        	  
	          break;
	          
	        case DownloadManager.STATUS_SUCCESSFUL:
	        case DownloadManager.STATUS_SUCCESS_NONEJOY:  
	        	// Installs only after openCurrentDownload has been able to open the local file.
	        	openCurrentDownload(mCursor);
	          break;

	        case DownloadManager.STATUS_FAILED:
	        	// Offers to delete or restart, showing the reason text built by getErrorMessage.
	        	showFailedDialog(mCursor.getInt(mIdColumnId),getErrorMessage(mCursor),mCursor.getString(mTitleColumnId));
	          break;
	      }
		}
	};
	
	private View.OnClickListener mDelListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			mCursor.moveToPosition((Integer)v.getTag());
			System.out.println("点击了bbbb"+mCursor.getString(mTitleColumnId));
			long id=mCursor.getInt(mIdColumnId);
			showDelDialog(id,mCursor.getString(mTitleColumnId));
		}
	};

	/**
	 * If opening the file for reading fails with FileNotFoundException, the failure dialog is
	 * shown with an empty message and installation is skipped. Any other IOException is swallowed,
	 * and installation goes ahead.
	 */
	private void openCurrentDownload(Cursor cursor) {
    	Uri localUri = Uri.parse(cursor.getString(mLocalUriColumnId));
    	try {
    
            // Test the integrity of the file (throws an exception if there is a problem)
            mContext.getContentResolver().openFileDescriptor(localUri, "r").close();
        } catch (FileNotFoundException exc) {
            Log.d("", "Failed to open download " + cursor.getLong(mIdColumnId), exc);
            showFailedDialog(cursor.getLong(mIdColumnId),"",cursor.getString(mTitleColumnId));
            return;
        } catch (IOException e) {
        }
    	
    	Tools.installApk(mContext,localUri);
    }
	
	/**
	 * Returns true only for a file: URI whose path lies under the external storage directory. A
	 * null URI string, or any other scheme, gives false.
	 */
	private boolean isOnExternalStorage(Cursor cursor) {
	       String localUriString = cursor.getString(mLocalUriColumnId);
    	if (localUriString == null) {
	           return false;
	       }
	       Uri localUri = Uri.parse(localUriString);
	       if (!localUri.getScheme().equals("file")) {
	           return false;
	       }
	       String path = localUri.getPath();
	       String externalRoot = Environment.getExternalStorageDirectory().getPath();
	
	       return path.startsWith(externalRoot);
	}
	   
	    /**
	     * key is the downingMap title that is removed if the user chooses to delete.
	     */
	    private void showFailedDialog(long downloadId, String cause,final String key) {
	    	new AlertDialog.Builder(mContext)
	                .setTitle("下载失败")
	                .setMessage(cause)
	                .setNegativeButton("删除",getDeleteClickHandler(downloadId,key))
	                .setPositiveButton("重新下载", getRestartClickHandler(downloadId))
	                .show();
	    }
	    
	    /**
	     * The positive button has no listener, so it only dismisses the dialog.
	     */
	    private void showDelDialog(long downloadId,final String key) {
	    	new AlertDialog.Builder(mContext)
	                .setTitle("是否取消")
	                .setNegativeButton("删除",getDeleteClickHandler(downloadId,key))
	                .setPositiveButton("取消",null)
	                .show();
	    }
		private DialogInterface.OnClickListener getDeleteClickHandler(
				final long downloadId,final String key) {
			return new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                deleteDownload(downloadId);
	            	TimeData.getInstance().downingMap.remove(key);
	            }
	        };
		}

		/**
		 * Moves mCursor to the download's row. If the row is finished or failed and its local file
		 * lies under external storage, the row is only marked deleted. Every other case, including
		 * a row that cannot be found, goes through remove.
		 */
		private void deleteDownload(long downloadId) {
	        if (moveToDownload(downloadId)) {
	            int status = mCursor.getInt(mStatusColumnId);
	            boolean canDeleteFromClient = ((status == DownloadManager.STATUS_FAILED)
	                    || (status == DownloadManager.STATUS_SUCCESSFUL) || (status == DownloadManager.STATUS_SUCCESS_NONEJOY));
	            String localPath = mCursor.getString(mLocalUriColumnId);
	            if (canDeleteFromClient && localPath != null) {
	                String path = Uri.parse(localPath).getPath();
	                if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
	                    mDownloadManager.markRowDeleted(downloadId);
	                    return;
	                }
	            }
	        }
	        mDownloadManager.remove(downloadId);
	    }
		/**
		 * Scans linearly from the first row. It leaves the cursor on the match, or past the last
		 * row when there is none, so callers read the row only when this returns true.
		 */
		private boolean moveToDownload(long downloadId) {
	        boolean found = false;
	        for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
	            if (mCursor.getLong(mIdColumnId) 
	                    == downloadId) {
	                found = true;
	                break;
	            }
	        }
	        return found;
	    }
		   
		/**
		 * Restarts the download by id through the download manager; downingMap is left unchanged.
		 */
		private DialogInterface.OnClickListener getRestartClickHandler(final long downloadId) {
			return new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                mDownloadManager.restartDownload(downloadId);
	        
	            }
	        };
		}
}
