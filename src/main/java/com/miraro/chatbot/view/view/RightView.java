/*
 * Renders the user's own chat message: a name, plus either text or, when the image flag is 1, an
 * uploaded image. Image messages load the URI in the contents through ImageLoader, scaled to half
 * the screen width, with an animated progress indicator. The loading listener either starts a
 * ProcessTask upload-progress thread or marks the image as done. When loading completes it
 * attaches a click listener carrying the bitmap and screen size. An optional drawable named by the
 * message's pic is set on imageView1.
 */
package com.miraro.chatbot.view.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraro.chatbot.core.mqtt.ProcessTask;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.BitmapScale;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatClickListener;
import com.miraro.chatbot.view.ProcessImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class RightView extends AbstractMsgView{
    
    private TextView tvName, tvText;
    private ProcessImageView upLoadImage;
    private ImageView upload_image_prog;
    private WindowManager wm;
    private ImageView img;  
    

    public RightView(Context context, ChatMsg msg){
        super(context, msg, "ab__msg_right");
    }
    
    @Override
    protected void init(){
        
        tvName = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_name"));
        tvText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_right_content"));
        // Upload views and the window manager are looked up only for image messages, and process()
        // uses them only under the same flag. The cast requires the context to be an Activity.
        if(msg.getImgFlag()==1){
            upLoadImage = (ProcessImageView) layout.findViewById(ResUtils.getId(context, "id", "ab__upload_img"));
            upload_image_prog = (ImageView)layout.findViewById(ResUtils.getId(context, "id", "upload_image_prog"));
            wm = ((Activity) context).getWindowManager();
        }
        img=(ImageView)layout.findViewById(ResUtils.getId(context, "id", "imageView1"));
    }

    @Override
    protected void process() {
        
        tvName.setText(msg.getName());
        if(1==msg.getImgFlag()) {
        	tvText.setVisibility(View.GONE);
        }else{
        	tvText.setText(msg.getContents());
        }
        
        if(1==msg.getImgFlag()){            
            upLoadImage.setVisibility(View.VISIBLE);  
            // The upload indicator's drawable must be an AnimationDrawable; start() runs 100 ms
            // later on the view's thread via postDelayed.
            final AnimationDrawable ad = (AnimationDrawable)upload_image_prog.getDrawable();
			upload_image_prog.postDelayed(new Runnable() {
						@Override
						public void run() {
							ad.start();
						}
					}, 100);
	  		
	  		int width = wm.getDefaultDisplay().getWidth();
	  		wm.getDefaultDisplay().getHeight();
			
			// Images are scaled to half the display width by the BitmapScale preprocessor and
			// cached in memory, e.g. a 1080 px wide screen gives 540.
			int scaledWidth = width / 2;
			BitmapScale bitmapScale = new BitmapScale(scaledWidth);
			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).preProcessor(bitmapScale).build();
						
			ChatImageLoadingListener listener = new ChatImageLoadingListener(upload_image_prog);
			// For image messages the contents hold the image path, which the listener also uses
			// for the upload task and cleanup.
			ImageLoader.getInstance().displayImage(msg.getContents(), upLoadImage, imageOptions, listener);
        }
        
		// A null or empty pic keeps the layout's image, and a name with no drawable resource (id
		// 0) is skipped.
		if(msg.getPic()!=null && !msg.getPic().equals("")){
			int defaultId = ResUtils.getId(context, "drawable", msg.getPic());
			try {
				if(defaultId!=0){
					Drawable drawable = context.getResources().getDrawable(defaultId);
					img.setImageDrawable(drawable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    
    }
    
	class ChatImageLoadingListener extends SimpleImageLoadingListener {

		private Bitmap bt;
		private ImageView upload_image_prog;

		public ChatImageLoadingListener(ImageView upload_image_prog) {
			this.upload_image_prog = upload_image_prog;
		}

		public Bitmap getBt() {
			return bt;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			upload_image_prog.setVisibility(View.VISIBLE);
			// While uploading, a ProcessTask on a new thread drives upLoadImage's progress.
			// Otherwise the progress is set to 101 and the upload file for that path is cleared.
			if (msg.isUploading()) {
				new Thread(new ProcessTask(upLoadImage, msg.getContents())).start();
			}else {
				upLoadImage.setProgress(101);
				CommonUtils.clearUploadFile(msg.getContents());
			}
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			upload_image_prog.setVisibility(View.GONE);
			bt = loadedImage;
			// Clears the uploading flag so a rebuilt row for this message takes the finished
			// branch in onLoadingStarted.
			if (msg.isUploading()) {
				msg.setUploading(false);
			}
			// The click listener receives the loaded bitmap, the current display size and the
			// image path.
			Display dp = wm.getDefaultDisplay();
			upLoadImage.setOnClickListener(new ChatClickListener(bt, dp.getWidth(), dp
							.getHeight(), msg.getContents()));
		}
	}

}
