/*
 * Lists the children of one category, either from the server page by page or from the local SQLite
 * table tbl_posts. onCreate sets the title and optional icon, then checkOnOff uses setPost to find
 * the local row and picks online mode when an onId extra is given and a network is up. In online
 * mode getOnlinePosts runs a getPostCategory task with the adapter's count as offset, guarded by a
 * timeout timer. onPostExecute caches the category in tbl_posts and tbl_category, appends rows,
 * and on a parse failure falls back to the offline listing when a local row exists. Shared flags
 * (running, succsGet, flag_loading, finishPostCategory, loadingAnimate) coordinate the task, the
 * timer, scroll paging and the click animation.
 */
package com.meltalix.ebook.arbaeen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCategory extends Activity {
	SQLiteDatabase db;
	Intent intent;
	/**
	 * Category key for offline paging: it is read from the subtype column of the local row
	 * offlineId, then matched against the categoryId of the listed posts.
	 */
	int subtype=0;
	/**
	 * Cleared only by onCancelled of the current task; while false, doInBackground skips the
	 * request and onPostExecute and failedRetrieve do nothing.
	 */
	private boolean running = true;
	ArrayAdapter<PostItem> postsAdapter;
	/**
	 * Set once a page comes back empty; both scroll listeners then stop asking for more rows.
	 */
	public boolean finishPostCategory=false;
	DbHelper dbh;
	/**
	 * Stays 0 unless the intent carries an onId and a network is available; a nonzero value
	 * selects online mode and is sent as postId in every request.
	 */
	private int onlineId;
	/**
	 * Local tbl_posts id of this category, filled by setPost; it stays 0 when no local row was
	 * found, and then a bad reply cannot fall back to the offline list.
	 */
	private int offlineId;
	private Cursor post;
	/**
	 * True from the start of a request until its onPostExecute, so the online scroll listener does
	 * not start a second page while one is in flight.
	 */
	private boolean flag_loading=false;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReciever;
	
	AlertDialog alertDialog;
    /**
     * Holds only the latest request; the timeout and onCancelled compare against it to ignore
     * tasks that were replaced.
     */
    AsyncTask<String, Void, String> asyncTask; //Add global variable asyncTask
	/**
	 * Reset before each request and set once a reply parses as a JSON object; the timeout reads
	 * it.
	 */
	public boolean succsGet;
    
    /**
     * True while a row icon spins before a screen opens; a tap during that time only clears it and
     * opens nothing.
     */
    Boolean loadingAnimate=false;//مقداردهی لودینگ انیمیشن برای اینکه همچندبار اجرا نشه
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_category);
		
		
		final View viewRoot = findViewById(R.id.message);
			Helper.changeFont(this, viewRoot, null);
			
     	
			// This connection is closed in onPause and after the offline list is built; setPost,
			// onResume and the offline scroll listener reopen it.
			dbh =new DbHelper(this);//تعریف دیتابیس
			db=dbh.open();//باز کردن دیتابیس
			
			// One adapter serves the whole screen: pages are appended to it, and its count is the
			// offset for the next page.
			postsAdapter=new PostListAdapter(PostCategory.this);

			
			String catTitle=getIntent().getExtras().getString("title");
			final TextView title=(TextView) findViewById(R.id.categoryTitle);
			Helper.changeFont(this, title, Helper.getFont(this));
			title.setText(catTitle);
			
			
		/******init Universal Image Loader********/	
			String img=getIntent().getExtras().getString("img");
			// The loader is set up only when an image URL is passed; otherwise the layout's icon
			// is left as it is.
			if (img!=null  && !img.equals("")) {
			
					
					ImageLoader imageLoader = ImageLoader.getInstance();
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.ic_launcher)
							.showImageForEmptyUri(R.drawable.ic_launcher)
							.cacheInMemory(true)
							.resetViewBeforeLoading(true)
							.imageScaleType(ImageScaleType.EXACTLY)
							.bitmapConfig(Bitmap.Config.ARGB_8888)
							.displayer(new RoundedBitmapDisplayer((Settings.getInt(this, R.integer.RoundedBitmapDisplayer))))
							.build();
					
					// Configures the shared ImageLoader with three worker threads at lowered
					// priority, a FIFO queue and bounded memory and disk caches.
					ImageLoaderConfiguration configImageLoader = new ImageLoaderConfiguration.Builder(this)
					.threadPoolSize(3)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCacheSize(20 * 1024 * 1024)
					.memoryCacheSizePercentage(50)
					.diskCacheSize(50 * 1024 * 1024)
					.diskCacheFileCount(100)
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
					.writeDebugLogs()
					.build();
					//Initialize ImageLoader
					imageLoader.init(configImageLoader);

					
					ImageView icon=(ImageView)findViewById(R.id.icon);
					imageLoader.displayImage(img, icon ,options);
				
					
				}
		/******END Universal Image Loader********/	
			
				checkOnOff();//فانکشن چک کردن وضعیت اتصال به اینترنت
	}
/**
 * Finds the local row by local id when ofId is nonzero, else by server id, and stores its id in
 * offlineId. Returns false when both ids are 0 or no row matches, leaving offlineId unchanged.
 * Example: ofId 0 and onId 57 look up onlineId=57, the case of a row opened from an online list.
 */
private Boolean setPost(int ofId,int onId) {
	 Boolean res=true;
	if (!db.isOpen())
		db=dbh.open();
	if (ofId!=0)
	{
		post=db.rawQuery("select * from tbl_posts where id=" +ofId+" limit 1", null);
	}
	else if (onId!=0) 
		post=db.rawQuery("select * from tbl_posts where onlineId=" +onId+" limit 1", null);
	else 
		return false;
	Log.d("setPost", "setPost ");
	post.moveToFirst();	
	if (post.getCount()==0) //خب اگر چیزی نبود اولسه نداریم
	{
	   res=false;
	}	
	else {
		offlineId=post.getInt(post.getColumnIndex("id"));//اگه نه پس داریم ایدی آفلاین رو میزاریم
		Log.d("setPost", "setPost "+ offlineId);
	}
	post.close();
	return res;
}
/**
 * Chooses the data source once. Example: extras onId 57 and ofId 0 with no network leave onlineId
 * at 0, so the list comes from tbl_posts through offlineId, or the empty message shows if no local
 * row matches.
 */
private void checkOnOff() {//فانکشن چک کردن وضعیت اتصال به اینترنت
	final int onId=getIntent().getExtras().getInt("onId");//اینت ایدی آنلاین
	final int ofId=getIntent().getExtras().getInt("ofId");
	Log.d("idid","ofid:"+ ofId);
	Log.d("idid","onid:"+ onId);
	
	// Runs before the mode check so offlineId is known in both modes; the online reply handler
	// falls back to it on a parse failure.
	setPost(ofId,onId);
	if (onId!=0 && Helper.isNetworkAvailable(getBaseContext()) )//اگه آنلاین ست شک بود و وای فای یا موبایل روشن بود
		this.onlineId=onId;
	if (this.onlineId!=0)//خب اگه ایدی آنلاین ست شده پس داریم از آنلاین کار میکنیم
	{Log.d("idid","aaaaaaa:"+ onId);
		getOnlinePosts();//اومد گت آنلاین پست رو فراخونی کرد و براساس ایدی آنلاین ردیه های جدید رو اضافه کرد
	}
	else
		showOfflinePosts();//داریم از آفلاین میکیریم	
}
@SuppressLint("NewApi")
public void back(View view){
	super.onBackPressed();
}
/**
 * Reads the type and subtype of the local post offlineId and lists up to 40 posts whose categoryId
 * equals that subtype.
 */
private void showOfflinePosts() {



	
	final int onId=getIntent().getExtras().getInt("onId");
	
	final int ofId=getIntent().getExtras().getInt("ofId");
	
	Log.d("idid","ofid:"+ ofId);
	Log.d("idid","onid:"+ onId);
	
	ListView lv = (ListView) findViewById(R.id.listView);
	
	// The category's own row supplies subtype, which its children store as their categoryId.
	Cursor post=db.rawQuery("select type,subtype from tbl_posts where id=" +offlineId+" limit 1", null);
	post.moveToFirst();
	if (post.getCount()==0)
		emptyList();
	else {
		subtype=post.getInt(post.getColumnIndex("subtype"));
		// First page of at most 40 children; further pages come from the scroll listener with an
		// offset.
		Cursor posts=db.rawQuery("select * from tbl_posts where categoryId=" +subtype+" limit 40", null);//اگه کتگوری ای داشت
		posts.moveToFirst();
		if (posts.getCount()==0)//اگه کتگوری ای نداشت
			emptyList();
		else{
		posts.moveToFirst();
		do {
			Boolean visited=posts.getInt(posts.getColumnIndex("visited"))!=0?true:false;
			// Rows on this first page carry onId 0, while rows from later pages carry the onlineId
			// column.
			postsAdapter.add(new PostItem(
					posts.getString(posts.getColumnIndex("title")),
					posts.getInt(posts.getColumnIndex("id")),
					0,
					posts.getString(posts.getColumnIndex("img")),
					visited,
					posts.getInt(posts.getColumnIndex("type")),
					posts.getInt(posts.getColumnIndex("subtype"))
					));
		} while (posts.moveToNext());
		
		lv.setAdapter(postsAdapter);
	
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// A tap while the icon animation runs is swallowed; it only resets the flag.
				if (loadingAnimate)
					loadingAnimate=false;
				else
				{
					// Type 1 rows open another instance of this screen; any other type opens
					// showContent.
					switch (postsAdapter.getItem(position).type) {
					case 1:
						intent = new Intent(PostCategory.this,PostCategory.class);					
						break;
					default:
						intent = new Intent(PostCategory.this,showContent.class);
						break;
					}
				
				intent.putExtra("postId", postsAdapter.getItem(position).ofId);			 	
				intent.putExtra("ofId", postsAdapter.getItem(position).ofId);
				intent.putExtra("onId", postsAdapter.getItem(position).onId);
				intent.putExtra("title", postsAdapter.getItem(position).title);
				intent.putExtra("img", postsAdapter.getItem(position).icon);
				// position indexes into this array, since both follow adapter order.
				intent.putExtra("postList", postList());
				intent.putExtra("position", position);
				int animateTime=0;
				// With row icons enabled, the icon spins for 250 ms and the launch waits the same
				// time; otherwise the delay is 0.
				if (Settings.getInt(PostCategory.this, R.integer.showIconInPostList)!=0) {
					loadingAnimate=true;
					animateTime=250;
					animateLv(view.findViewById(R.id.row_icon));
				} 	
				
				// The launch runs on the timer's thread, and the task cancels its timer so the
				// thread ends after this one run.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() { 
					public void run() {
						
					
					startActivity(intent);
					loadingAnimate=false;
					timer.cancel();
					}}, animateTime);				
				};
		}});		
		
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}
			
			@Override
			public void onScroll(AbsListView lstv, int firstItem,
					int visibleItemCount, int totalItemCount) {
			// The second clause covers the first, so paging starts when fewer than 8 rows lie past
			// the visible window. Example: 40 rows, first visible 25, 8 visible gives 25+8+8=41 >
			// 40, so the next page loads.
			boolean loadMore =(firstItem + visibleItemCount == totalItemCount && totalItemCount!=0)
						|| (firstItem + visibleItemCount + 8> totalItemCount && totalItemCount!=0);

				if(  loadMore && ! finishPostCategory ) {
							
					// Reopened because the connection is closed once the first page is built.
					if (! db.isOpen())
						db=dbh.open();
					
					int index=postsAdapter.getCount();
					
					// SQLite "limit offset,count": with 40 rows already listed this reads rows 40
					// to 79 of the category.
					Cursor posts=db.rawQuery("select * from tbl_posts where categoryId=" +subtype+" limit "+index+",40", null);
					posts.moveToFirst();
					// An empty page ends paging for this screen for good.
					if (posts.getCount()==0)
						finishPostCategory=true;
					else{
					Log.d("finishPostCategory", "finishPostCategory "+offlineId);
					
					posts.moveToFirst();
					do {
						Boolean visited=posts.getInt(posts.getColumnIndex("visited"))!=0?true:false;
						postsAdapter.add(new PostItem(
								posts.getString(posts.getColumnIndex("title")),
								posts.getInt(posts.getColumnIndex("id")),
								posts.getInt(posts.getColumnIndex("onlineId")),
								posts.getString(posts.getColumnIndex("img")),
								visited,posts.getInt(posts.getColumnIndex("type")),posts.getInt(posts.getColumnIndex("subtype"))
								));
					} while (posts.moveToNext());
					
					postsAdapter.notifyDataSetChanged();
					}
					posts.close();
				
				}
			}
		});
		// The connection stays closed between scrolls; the scroll listener and onResume reopen it.
		db.close();
		}
		posts.close();
	}
	post.close();
	}
/**
 * The listed rows as the JSON array that showContent reads to find the next and previous post.
 */
private String postList() {
	// Each row becomes {type, ofId, onId, title}; a row that fails to serialize is logged and left
	// out of the array.
	JSONArray list = new JSONArray();
	for (int i = 0; i < postsAdapter.getCount(); i++) {
		PostItem item = postsAdapter.getItem(i);
		try {
			list.put(new JSONObject().put("type", item.type).put("ofId", item.ofId).put("onId", item.onId).put("title", item.title));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	return list.toString();
}
private void emptyList() {
	findViewById(R.id.message).setVisibility(View.VISIBLE);
}
	/**
	 * Requests the next page from the server, using the adapter's count as index: a first call
	 * asks for index 0, and a call with 20 rows listed asks for 20. Each call replaces asyncTask,
	 * and task keeps this call's instance so the timeout can tell whether it is still current.
	 */
	private void getOnlinePosts() {
		startLoading();
		succsGet=false;
		// Sets the flag again after a cancelled task cleared it, so the new task's doInBackground
		// runs.
		running=true;
		 asyncTask =new getPostCategory(getBaseContext());
		final AsyncTask<String, Void, String> task=asyncTask;
		int index =postsAdapter.getCount();
		flag_loading=true;
        asyncTask.execute(Helper.getValidUrl(getBaseContext(),"?module=postCategory&postId=" +onlineId+"&index="+index,true));
        
     // Async task Cancel
        final Timer timer = new Timer();
      // Fires once after the timeout setting, which Timer reads as milliseconds.
      timer.schedule(new TimerTask() {        
             @Override
             public void run() {               
                  try {
                	 // succsGet turns true only after the reply parses as JSON, so a slow or
                	 // malformed reply also counts as a timeout. It acts only on the request it was set for.
                	 if (!succsGet) {
                        runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                     if (asyncTask == task) {
                                           failedRetrieve(PostCategory.this);
                                           asyncTask.cancel(true);
                                     }
                               }
                         });                       
                  }
                  } catch (Exception e) { e.printStackTrace(); } 
                  // Cancelled from inside so the timer thread ends after its single run.
                  timer.cancel();
             }
      },Settings.getInt(getBaseContext(),R.integer.timeout));

	}
   	 /**
   	  * An inner class, so it reads and writes the activity's fields and views; each request gets a
   	  * new instance.
   	  */
   	 public class getPostCategory extends AsyncTask<String, Void, String> {
   		 Context context;
   	      public getPostCategory(Context baseContext) {
   			  context=baseContext;
		}


   @Override
   protected void onCancelled() {	
	// Only the current task clears the flag; the next request sets it again.
	if (asyncTask == this)
		running = false;
   }

@Override
 		   protected String doInBackground(String... urls) {
 			  // A task that starts after running was cleared returns null without sending a
 			  // request.
 			  if (!running) {
               return null;
           }
 		   return GET(urls[0]);
 		  
 	  }
 	// onPostExecute displays the results of the AsyncTask.
 	  @Override
 	  protected void onPostExecute(String result) {
		  // Cleared first, even for a failed reply, so scrolling can start another request.
		  flag_loading=false;
		  
		  if(mReciever != null){
		    	
		    	unregisterReceiver(mReciever);
		    	
		    }
		  
		  mReciever=null;
 		Log.d("onPostExecute", "onPostExecute "+ result);
 		if (isCancelled())
            return;
		if (running) {
 		// GET reports failure as an empty string, not null; that string reaches the JSON parse
 		// below and ends in its catch.
 		if (result==null){
 			
 			failedRetrieve(PostCategory.this);
 		}	else	{	
 		try {
 			// Hidden before parsing, so the spinner is also gone after a parse failure.
 			cancelLoading();
 		JSONObject postCategory=new JSONObject(result);
 	
 		// Marks success as soon as the body is a JSON object, before postList is read, so the
 		// timeout stays quiet even if later steps fail.
 		succsGet=true;	
 			
 		JSONArray postList=postCategory.getJSONArray("postList");
 		
 		// Caches the category itself; any error here is logged and the rows are still listed.
 		try {
 			int categoryId=postCategory.getInt("id");
 			String categoryTitle=postCategory.getString("title");
 			int categorySort=postCategory.getInt("sort");
 			
 			ContentValues values = new ContentValues();
 			values.put("img", postCategory.getString("img"));
 			int parent=postCategory.getInt("parentId");
 			// A parentId of 0 skips the parent record; addCategory also ignores id 0.
 			if (parent!=0) {
 				try {
 				int parentParent=postCategory.getInt("parentParent");
 	 			addCategory(parent,postCategory.getString("parentTitle"), postCategory.getInt("parentSort"),parentParent);
				} catch (Exception e) {e.printStackTrace();}
 			}
 			
 			// Stores the category as a type 1 row whose subtype is its server id, so a later
 			// offline visit lists local posts whose categoryId equals that id.
 			values.put("title", postCategory.getString("title"));
			values.put("date", postCategory.getString("date"));
 			values.put("content", "");
 			values.put("categoryId",parent);
 			values.put("onlineId",onlineId);
 			values.put("type",1);
 			values.put("subtype",onlineId);
 			values.put("lastVisited",System.currentTimeMillis());
 			values.put("visited","1");
 			// Upsert keyed by onlineId: an existing row is updated, otherwise a new one is
 			// inserted.
 			Cursor c=db.rawQuery("select id from tbl_posts where onlineId="+onlineId, null);
 		
 			Log.d("addPost","addPOst values" +values.toString());

 			if (c.getCount()>0)
 				db.update("tbl_posts", values,"onlineId="+onlineId, null);
 			else
 				db.insert("tbl_posts", null, values);
 				c.close();

 			addCategory(categoryId,categoryTitle  ,categorySort,parent);
 			
 		} catch (Exception e) {e.printStackTrace();}
 			
 		
 		
 		ListView lv = (ListView) findViewById(R.id.listView);
 		//Reading JSON data
 		if (postList.length()!=0){
 		// type and subtype default to 0 when missing; title, id and img are required, and a
 		// missing one throws into the JSON catch below.
 		for (int i = 0; i < postList.length(); i++) {
 			JSONObject row =postList.getJSONObject(i);
 			int type=0,subtype=0;
 			try {type=row.getInt("type");}catch (Exception e) {}
 			try {subtype=row.getInt("subtype");}catch (Exception e) {}
 			// Online rows carry the server id as onId only; the next screen finds its local copy by
 			// onlineId.
 			postsAdapter.add(new PostItem(
 					row.getString("title"),
 					0,
 					row.getInt("id"),
 					row.getString("img"),
 					false,
 					type,subtype
 					));
 		}
 		// Set only on the first page; later pages append to the same adapter.
 		if (lv.getAdapter()==null)
 			lv.setAdapter(postsAdapter);
 		// Registered again on every page, replacing the previous listener with an identical one.
 		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
 			@Override
 			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
 				
				if (loadingAnimate)
					loadingAnimate=false;
				else
				{
					switch (postsAdapter.getItem(position).type) {
					case 1:
						intent = new Intent(PostCategory.this,PostCategory.class);					
						break;
					default:
						intent = new Intent(PostCategory.this,showContent.class);
						break;
					}
				
				intent.putExtra("postId", postsAdapter.getItem(position).ofId);			 	
				intent.putExtra("ofId", postsAdapter.getItem(position).ofId);
				intent.putExtra("onId", postsAdapter.getItem(position).onId);
				intent.putExtra("title", postsAdapter.getItem(position).title);
				intent.putExtra("img", postsAdapter.getItem(position).icon);
				intent.putExtra("postList", postList());
				intent.putExtra("position", position);
				int animateTime=0;
				if (Settings.getInt(PostCategory.this, R.integer.showIconInPostList)!=0) {
					loadingAnimate=true;
					animateTime=250;
					animateLv(view.findViewById(R.id.row_icon));
				} 	
				
				Timer timer = new Timer();
				timer.schedule(new TimerTask() { 
					public void run() {
						
					
					startActivity(intent);
					loadingAnimate=false;
					timer.cancel();
					}}, animateTime);				
				};
 				
 			}});
 		
 		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

 			@Override
 			public void onScrollStateChanged(AbsListView arg0, int arg1) {
 				
 			}
 			
 			@Override
 			public void onScroll(AbsListView lstv, int firstItem,
					int visibleItemCount, int totalItemCount) {
			boolean loadMore =(firstItem + visibleItemCount == totalItemCount && totalItemCount!=0)
						|| (firstItem + visibleItemCount + 8> totalItemCount && totalItemCount!=0);

				// Unlike the offline listener, this also waits on flag_loading and needs a
				// network, because the request is asynchronous and repeated onScroll calls would
				// otherwise start several.
				if(  loadMore && ! finishPostCategory && !flag_loading) {					
	   
	
 					
						if (Helper.isNetworkAvailable(PostCategory.this )) {
							startLoading();
						
							
							
							Log.d("adapter","onScroll ");
							getOnlinePosts();
							}
					
 				} 				
				}			
 				 		
 		});
 		} else//خب حالا لیست چیزی نداشت پس
 		{
 		// An empty later page keeps the rows already shown; only an empty first page, with no
 		// visible children, shows the message.
 		if (lv.getChildCount()==0)
 			emptyList();
		finishPostCategory=true;
 		}
 							
 						} catch (JSONException e) {//اگه دریافت ناموفق بود
 							// A body that is not the expected JSON, including the empty string
 							// from a failed GET, falls back to the local list when a local row
 							// exists, else to the retry dialog.
 							if (offlineId!=0)
 								showOfflinePosts();
 							else
	 							failedRetrieve(PostCategory.this);
 							 e.printStackTrace();
 						}
 		}
 		}
 	}

 	 private void notEmptyList() {
 		findViewById(R.id.message).setVisibility(View.GONE);
		
	}
 	  /**
 	   * Returns the whole response body of a GET, or an empty string when the request throws; the
 	   * status code is not checked, so an error page's body is returned too.
 	   */
 	  public String GET(String url){
 		  
 		  String result = "";

 		  try {
 			  HttpClient httpclient =new DefaultHttpClient();
 			  HttpResponse httpResponse=httpclient.execute(new HttpGet(url));
 			  InputStream inputStream =httpResponse.getEntity().getContent();
 			  
 			  if (inputStream !=null)				  
 				  result=convertInputStreamToString(inputStream);
 			  else 
 				  result="Did not work!";
 			  
 		  } catch (Exception e) {
 			  Log.d("InputStream",""+e.getLocalizedMessage());
 		  }
 		  return result;
 	  }
 	// convert inputStream to String
 	     private String convertInputStreamToString(InputStream inputStream) throws IOException {
 	         BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
 	         String result = "";
 	         String line = "";

 	         while((line = bufferedReader.readLine()) != null)
 	             result += line;
 	         inputStream.close();
 	         return result;

 	     }
		/**
		 * Upserts a tbl_category row by id with storable set to 1; id 0 is ignored.
		 */
		public void addCategory(int id,String title,int sort,int parent) {
			if (id!=0) {
				Cursor c=db.rawQuery("select id from tbl_category where id="+id, null);
				ContentValues values=new  ContentValues();
				values.put("id",id);
				values.put("title",title);
				values.put("sort",sort);
				values.put("storable",1);
				values.put("parent",parent);
				
				if (c.getCount()==0) {
					long s=db.insert("tbl_category", null, values);
					
					Log.d("sss", "sss "+s);
				} else	{
					db.update("tbl_category", values,"id="+id, null);
				}
				c.close();	
			}
			
		
	}
 	 }
 	 public void cancelLoading() {
 		findViewById(R.id.loading).setVisibility(View.INVISIBLE);
		
	}
	 public void startLoading() {
	 		findViewById(R.id.loading).setVisibility(View.VISIBLE);
			
		}

/**
 * Restores what onPause released: the receiver, when one is set, and the database connection.
 */
@Override
public void onResume() {
	 if( mReciever != null && mIntentFilter != null )
	        registerReceiver(mReciever, mIntentFilter); 	    
	    
    if (! db.isOpen())
		db=dbh.open();
	    super.onResume();
}
@Override
public void onPause() {
    
    // Unregister since the activity is not visible 
    if(mReciever != null){
    	
    	// The reference is kept, so onResume registers it again.
    	unregisterReceiver(mReciever);
    	
    }
    Log.d("onPause","onPause showContent");
    // Closed while hidden; onResume reopens it.
    if (db.isOpen())
    db.close();
    // Leaving the screen cancels the pending request.
    if (asyncTask!=null && !asyncTask.isCancelled()) {
    	asyncTask.cancel(true);
    	// With asyncTask null, a later timeout or failedRetrieve does nothing for this request.
    	asyncTask=null;
    }
    super.onPause();
} 
/**
 * Hides the spinner and offers a retry dialog.
 */
private void failedRetrieve(Context context) {
	Log.d("a", "sdsds");		 
	findViewById(R.id.loading).setVisibility(View.INVISIBLE);
	
	
	// Shows the retry dialog only while the current task is live and not cancelled, and only if no
	// dialog is already showing; the timeout calls here before it cancels the task.
	if ((asyncTask!=null && !asyncTask.isCancelled()) && (running &&(alertDialog==null || !alertDialog.isShowing()))) {
		// Not cancelable, so the user must choose: yes sends the request again from the current
		// count, no closes this screen.
		alertDialog=new AlertDialog.Builder(context).create() ;
	    
	   	alertDialog.setCancelable(false);
	     // Setting Dialog Title
	    alertDialog.setTitle(R.string.problemToConnect);
	    // Setting Dialog Message
	    alertDialog.setMessage(getResources().getString(R.string.wantToTry));
	         // Setting Icon to Dialog
	    alertDialog.setIcon(R.drawable.ic_action_user);
	    alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {       	                
        getOnlinePosts();       	
        }
	    });
	    alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	
	    @Override
    public void onClick(DialogInterface dialog, int which) {       	                
    finish();       	
    }
    });
	
	        // Showing Alert Message
	    alertDialog.show();
	    }
}
/**
 * One full turn in 250 ms, matching the delay before the new screen opens.
 */
protected void animateLv(View myView) {
	AnimatorSet set = new AnimatorSet();
    set.playTogether(
        ObjectAnimator.ofFloat(myView, "rotation", 0, 360)
        );

   
    set.setDuration(250).start();
    
}
}
