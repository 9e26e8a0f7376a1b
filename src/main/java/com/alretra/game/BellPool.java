package com.alretra.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * 铃铛对象池类
 */
public final class BellPool {
	/**
	 * Counts bells handed out since the last reset.
	 */
	private int spawnCount = 0;
	private List pool;
	private Context context;
	private int width;

	/**
	 * 创建对象池
	 * @param context
	 */
	public BellPool(Context context,int customWidth) {
		this.context = context;
		this.width = customWidth;
		
		pool = new ArrayList();
		// The loop runs once, so the pool starts with a single bell.
		for(int i = 0;i<=0;i++) {//预先创建一个铃铛对象
			pool.add(new Bell(context));
		}
	}

	/**
	 * 获取池中的一个铃铛实例
	 * @return 铃铛对象的引用
	 */
	public Bell obtain() {
		Bell bell = null;
		if(pool.isEmpty()){
			bell = new Bell(context);
		} else {
			bell = (Bell)pool.remove(0);
		}

		// Once more than 20 bells sit in the pool, the whole pool is emptied.
		if(pool.size()>20) {//如果池中对象太多
			pool.removeAll(pool);//则清空
		}
		
		// Needs width of at least 20, because width/20 of 0 makes nextInt throw. With width 480
		// the offset is 48..71, and x lies between it and the width.
		Random r = new Random();
		int offset = r.nextInt(width/20)+width/10;
		int x=r.nextInt(width - offset);
		x += offset;//设定随机位置
		
		bell.setX(x);
		//放一次获取一个铃铛
		spawnCount++;
		// Every bell handed out starts at the top, in the hookable state 0.
		bell.setY(10);
		bell.setState(0);
		return bell;
	}

	/**
	 * 回收铃铛
	 * @param bell 需要回收的铃铛
	 */
	public void recycle(Bell bell) {
		pool.add(bell);
	}

	public void reset() {
		spawnCount=0;
	}

}
