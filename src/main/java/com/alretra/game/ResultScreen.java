/*
 * Draws the end-of-game panel: a banner scaled to four fifths of the given width and centered,
 * score text centered over it, and a replay button in the bottom-right corner. draw picks between
 * two layouts by comparing view.getHighestScore() with view.getScore(). The first layout shows the
 * score and the best score; the second shows a congratulation and the score as the new best. Both
 * layouts position everything from the canvas size at draw time, not from the constructor width.
 */
package com.alretra.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class ResultScreen {
	private GameSurfaceView view;
	private boolean newRecord=false;//是否刷新了记录
	private Bitmap banner;//中心的导向图
	private Bitmap replayButton;//再次开始按钮
	private Paint paint = new Paint();
	
	public ResultScreen(GameSurfaceView view,int customWidth){
		this.view = view;
		//创建图片
		Bitmap bm = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.conclusion);
		//创建一个矩阵对象
        Matrix matrix = new Matrix();
        
        // For a customWidth of 480 the target width is 384; with a 320 px source that gives sx =
        // 1.2, and the height scales by the same factor.
        float sx=(float)(customWidth)/5*4/bm.getWidth();
        
        matrix.postScale(sx, sx);
        //创建一个用于显示的新图片
        banner = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        replayButton = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.replay_button);
	}

	public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        System.out.println();
        
        // Only a strictly higher best score takes this branch; with best 120 and score 80 it shows
        // both numbers, while equal scores fall to the new-best layout.
        if(view.getHighestScore() > view.getScore()){
        	canvas.drawBitmap(banner, width/2 - banner.getWidth()/2, height/2-banner.getHeight()/2, paint);
        	
        	//输出分数
            paint.setColor(Color.BLACK);
    		paint.setTextSize(17);
    		
    		String text = "分数";
    		float textWidth = paint.measureText(text);
    		// Each line is centered by starting half its measured width left of the middle;
    		// baselines sit at -26, 0, +28 and +56 px from the vertical center.
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2 - 26, paint);
    		
    		paint.setColor(Color.RED);
    		text=view.getScore() + "";
    		textWidth = paint.measureText(text);
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2, paint);
            
    		//输出最高分
            paint.setColor(Color.BLACK);
    		text = "最高分";
    		textWidth = paint.measureText(text);
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2 + 28, paint);
    		
    		paint.setColor(Color.BLUE);
    		text=view.getHighestScore() + "";
    		textWidth = paint.measureText(text);
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2 + 56, paint);
    		
    		//画重新开始的按钮
    		canvas.drawBitmap(replayButton, width - replayButton.getWidth(), height - replayButton.getHeight(), paint);
    		
        }else{
        	//画恭喜结束
    		canvas.drawBitmap(banner, width/2 - banner.getWidth()/2, height/2-banner.getHeight()/2, paint);
        	
            paint.setColor(Color.RED);
    		// The heading uses size 20, and the two lines below it switch back to 17.
    		paint.setTextSize(20);
    		String text = "恭喜你!";
    		float textWidth = paint.measureText(text);
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2 - 35, paint);
    		
        	paint.setColor(Color.BLACK);
    		paint.setTextSize(17);
    		text = "新最高分:";
    		textWidth = paint.measureText(text);
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2, paint);
    		
    		text=view.getScore() + "";
    		textWidth = paint.measureText(text);
    		canvas.drawText(text, width / 2 - textWidth/2.0f, height / 2 + 32, paint);
    		
    		//画重新开始的按钮
    		canvas.drawBitmap(replayButton, width - replayButton.getWidth(), height - replayButton.getHeight(), paint);
        }
	}


	/**
	 * draw decides its layout from the two scores and does not read this flag.
	 */
	public void setNewRecord(boolean newRecord) {
		this.newRecord = newRecord;
	}

}
