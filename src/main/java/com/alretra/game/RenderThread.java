/*
 * Runs the game loop for one GameSurfaceView, once about every 100 ms. Each tick advances the
 * rabbit's walk or jump, scrolls the world or lets the rabbit drop, steps bell explosions, checks
 * hits with bells and the bird, and moves the bird. It then locks the holder's canvas and calls
 * the view's onDraw. All state lives in the view's fields, and the view's running flag, checked
 * once per tick, is the only stop signal. A jump runs on jumpCount: five rising ticks through
 * scrollWorld, two hover ticks, then falling at 7. The fall lasts until a hit resets the count to
 * 0 or the fall ends the game.
 */
package com.alretra.game;

final class RenderThread extends Thread {

	private GameSurfaceView surfaceView;

	RenderThread(GameSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	/**
	 * This writes the view's flag, not a field of this thread, so it starts or stops every loop
	 * running for that view.
	 */
	public final void setRunning(boolean run) {
		surfaceView.running = run;
	}

	@Override
	public final void run() {
		while (surfaceView.running) {
			try {
				// A fixed 100 ms sleep, so logic and drawing run at no more than about ten ticks
				// per second; an interrupt only prints a trace and the tick goes on.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// After game over only the drawing below still runs, so the result screen stays up
			// until a touch resets the game.
			if (!surfaceView.gameOver) {
				if (surfaceView.player.isOnGround()) {
					// Within 5 px of the target the rabbit stands facing its last direction.
					// Standing uses frame 0 when facing left and frame 1 when facing right.
					if (Math.abs(surfaceView.player.getX()
							- surfaceView.player.getTargetX()) < 5) {
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(0);
							surfaceView.player.setFacing(1);
							surfaceView.player.setStatus(1);
						} else {
							surfaceView.player.setFrameIndex(1);
							surfaceView.player.setFacing(2);
							surfaceView.player.setStatus(2);
						}
					} else {
						// Walking left moves 8 px per tick and alternates status 3 and 4 with
						// frames 2 and 3. Walking right alternates status 5 and 6 with frames 4
						// and 5.
						if (surfaceView.player.getX()
								- surfaceView.player.getTargetX() >= 5) {
							surfaceView.player.setFacing(1);
							surfaceView.player
									.setX(surfaceView.player.getX() - 8);
							if (surfaceView.player.getStatus() == 3) {
								surfaceView.player.setStatus(4);
								surfaceView.player.setFrameIndex(3);
							} else if (surfaceView.player.getStatus() == 4) {
								surfaceView.player.setStatus(3);
								surfaceView.player.setFrameIndex(2);
							} else {
								surfaceView.player.setStatus(3);
								surfaceView.player.setFrameIndex(2);
							}
						} else {
							if (surfaceView.player.getTargetX()
									- surfaceView.player.getX() > 5) {
								surfaceView.player.setX(surfaceView.player.getX() + 8);
								surfaceView.player.setFacing(2);
								if (surfaceView.player.getStatus() == 5) {
									surfaceView.player.setStatus(6);
									surfaceView.player.setFrameIndex(5);
								} else {
									surfaceView.player.setStatus(5);
									surfaceView.player.setFrameIndex(4);
								}
							}
						}
					}
					// The start button's jump sets status 0 and jumpCount 0 and lifts the rabbit
					// 20 px. That state is what the airborne branch steps through on later ticks
					// where isOnGround is false.
					if (surfaceView.jumpPending) {
						surfaceView.player.setJumpCount(0);
						surfaceView.player.setStatus(0);
						surfaceView.player.setY(surfaceView.player.getY() - 20);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
						surfaceView.jumpPending = false;
					}
				} else {
					// In the air the rabbit steers 20 px per tick, and only when it is at least 10
					// px to the right of the target or more than 10 px to its left.
					if (surfaceView.player.getX()
							- surfaceView.player.getTargetX() >= 10) {
						surfaceView.player.setFacing(1);
						surfaceView.player.setX(surfaceView.player.getX() - 20);
					} else if (surfaceView.player.getTargetX()
							- surfaceView.player.getX() > 10) {
						surfaceView.player.setX(surfaceView.player.getX() + 20);
						surfaceView.player.setFacing(2);
					}
					// Counts 0 to 4 each call scrollWorld and advance by one, giving five rising
					// ticks with frame 6 or 7 by facing. A hit sets the count back to 0, so
					// another five rises start from the current height.
					if (surfaceView.player.getJumpCount() == 0) {
						surfaceView.scrollWorld();
						surfaceView.player.setJumpCount(1);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
					} else if (surfaceView.player.getJumpCount() == 1) {
						surfaceView.scrollWorld();
						surfaceView.player.setJumpCount(2);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
					} else if (surfaceView.player.getJumpCount() == 2) {
						surfaceView.scrollWorld();
						surfaceView.player.setJumpCount(3);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
					} else if (surfaceView.player.getJumpCount() == 3) {
						surfaceView.scrollWorld();
						surfaceView.player.setJumpCount(4);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
					} else if (surfaceView.player.getJumpCount() == 4) {
						surfaceView.scrollWorld();
						surfaceView.player.setJumpCount(5);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
					} else if (surfaceView.player.getJumpCount() == 5) {
						surfaceView.player.setJumpCount(6);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(8);
						} else {
							surfaceView.player.setFrameIndex(9);
						}
					} else if (surfaceView.player.getJumpCount() == 6) {
						surfaceView.player.setJumpCount(7);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(8);
						} else {
							surfaceView.player.setFrameIndex(9);
						}
					} else if (surfaceView.player.getJumpCount() == 7) {
						surfaceView.player.setJumpCount(7);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(10);
						} else {
							surfaceView.player.setFrameIndex(11);
						}
						// Above the three-quarter line the rabbit drops 20 px per tick. Below it
						// the world moves up instead: background.update steps the scroll back and
						// the bells and bird rise 20. E.g. a view height of 800 gives 800 / 4 * 3
						// = 600.
						if (surfaceView.player.getY() > surfaceView.getHeight()/4*3) {
							if (!surfaceView.background.isNearStart()) {
								surfaceView.background.update();
								if (surfaceView.flyingObject.isActive()) {
									surfaceView.flyingObject.setY(surfaceView.flyingObject.getY() - 20);
									if (surfaceView.flyingObject.getY() < 0) {
										surfaceView.flyingObject.setActive(false);
									}
								}
								for (int i = 0; i < surfaceView.obstacles.size(); ++i) {
									Bell obj = (Bell) surfaceView.obstacles.get(i);
									obj.setY(obj.getY() - 20);
								}
								// Only the last bell in the list is checked for passing y -15, so
								// at most one bell leaves the top per tick.
								if (surfaceView.obstacles.size() > 0) {
									Bell lastS = (Bell) surfaceView.obstacles
											.get(surfaceView.obstacles.size() - 1);
									if (lastS.getY() < -15) {
										surfaceView.obstacles.remove(lastS);
										surfaceView.obstaclePool.recycle(lastS);
									}
								}
							} else {
								// Reaching the background's start ends the game: the rabbit is
								// pinned at the three-quarter line with a standing frame, and the
								// scroll goes back to 0.
								surfaceView.gameOver = true;
								surfaceView.player.setY(surfaceView.getHeight()/4*3);
								if (surfaceView.player.isFacingLeft()) {
									surfaceView.player.setFrameIndex(0);
								} else {
									surfaceView.player.setFrameIndex(1);
								}
								surfaceView.background.reset();
							}
						} else {
							surfaceView.player.setY(surfaceView.player.getY() + 20);
						}
					}
				}

				// An exploding bell steps from state 1 to 2 to 3, one step per tick, and then goes
				// back to the pool. The --i keeps the loop on the element that shifted into this
				// index.
				for (int i = 0; i < surfaceView.obstacles.size(); ++i) {
					Bell obs = (Bell) surfaceView.obstacles.get(i);
					if (obs.isExploding()) {
						if (obs.getState() == 1) {
							obs.setState(2);
						} else if (obs.getState() == 2) {
							obs.setState(3);
						} else if (obs.getState() == 3) {
							surfaceView.obstacles.remove(obs);	
							surfaceView.obstaclePool.recycle(obs);
							--i;
						}
					} else  //检查小动物碰撞到了铃铛
						if (surfaceView.player.collidesWith(obs)) {   
						surfaceView.hitCount++;
						surfaceView.score += 20;
						if (surfaceView.soundEnabled) {
							surfaceView.soundManager.playDing();
						}
						obs.setState(1);
						surfaceView.player.setJumpCount(0);
						if (surfaceView.player.isFacingLeft()) {
							surfaceView.player.setFrameIndex(6);
						} else {
							surfaceView.player.setFrameIndex(7);
						}
					}
				}
				
				//检查时候应该停止飞行物的飞行
				if (surfaceView.flyingObject.isActive() && surfaceView.flyingObject.getY() > (surfaceView.screenHeight/3)*2) {
					surfaceView.flyingObject.setActive(false);
				}
				
				if (surfaceView.flyingObject.isActive()) {
					// Once isDead, the bird leaves sideways at 25 px per tick and is deactivated
					// once it is more than 5 px past either edge.
					if (surfaceView.flyingObject.isDead()) {
						if (surfaceView.flyingObject.isFacingLeft()) {
							surfaceView.flyingObject
									.setX(surfaceView.flyingObject.getX() - 25);
							if (surfaceView.flyingObject.getX() < -5) {
								surfaceView.flyingObject.setActive(false);
							}
						} else {
							surfaceView.flyingObject
									.setX(surfaceView.flyingObject.getX() + 25);
							if (surfaceView.flyingObject.getX() > surfaceView.screenWidth + 5) {
								surfaceView.flyingObject.setActive(false);
							}
						}
					} else if (surfaceView.flyingObject.isFacingLeft()) {
						surfaceView.flyingObject
								.setX(surfaceView.flyingObject.getX() - 15);
						// A living bird moves 15 px per tick. At the left edge it is moved to x 0
						// and frame 3, the start of the 3-4-5 cycle in the other branch. At the
						// right edge it is set to screenWidth and frame 0.
						if (surfaceView.flyingObject.getX() < -5) {
							surfaceView.flyingObject.setX(0f);
							surfaceView.flyingObject.setFrame(3);
						} else if (surfaceView.player.collidesWith(surfaceView.flyingObject)) {
							surfaceView.hitCount++;
							// Catching the bird doubles the score, e.g. 140 becomes 280, sets the
							// bird to frame 6 and restarts the rise the same way a bell hit does.
							surfaceView.score = surfaceView.score * 2;
							if (surfaceView.soundEnabled) {
								surfaceView.soundManager.playTwitter();
							}
							surfaceView.flyingObject.setFrame(6);
							surfaceView.player.setJumpCount(0);
							if (surfaceView.player.isFacingLeft()) {
								surfaceView.player.setFrameIndex(6);
							} else {
								surfaceView.player.setFrameIndex(7);
							}
						} else {
							if (surfaceView.flyingObject.getFrame() == 0) {
								surfaceView.flyingObject.setFrame(1);
							} else if (surfaceView.flyingObject.getFrame() == 1) {
								surfaceView.flyingObject.setFrame(2);
							} else {
								surfaceView.flyingObject.setFrame(0);
							}
						}
					} else {
						surfaceView.flyingObject
								.setX(surfaceView.flyingObject.getX() + 15);
						if (surfaceView.flyingObject.getX() > surfaceView.screenWidth + 5) {
							surfaceView.flyingObject.setX(surfaceView.screenWidth);
								surfaceView.flyingObject.setFrame(0);
						} else if (surfaceView.player.collidesWith(surfaceView.flyingObject)) {
							surfaceView.hitCount++;
							surfaceView.score = surfaceView.score * 2;
							if (surfaceView.soundEnabled) {
								surfaceView.soundManager.playTwitter();
							}
							surfaceView.flyingObject.setFrame(6);
							surfaceView.player.setJumpCount(0);
							if (surfaceView.player.isFacingLeft()) {
								surfaceView.player.setFrameIndex(6);
							} else {
								surfaceView.player.setFrameIndex(7);
							}
						} else {
							if (surfaceView.flyingObject.getFrame() == 3) {
								surfaceView.flyingObject.setFrame(4);
							} else if (surfaceView.flyingObject.getFrame() == 4) {
								surfaceView.flyingObject.setFrame(5);
							} else {
								surfaceView.flyingObject.setFrame(3);
							}
						}
					}
				}
				// When hitCount is a multiple of 11, including 0 before any hit, an inactive bird
				// is relaunched, but only while the rabbit's y is below 210.
				if (surfaceView.hitCount % 11 == 0) {
					if (!surfaceView.flyingObject.isActive() && surfaceView.player.getY() < 210) {
						surfaceView.launchFlyingObject();
					}
				}
			}
			try {
				// The finally block unlocks and posts whenever canvas is not null, so an exception
				// thrown inside onDraw, which the empty catch absorbs, still releases the surface.
				synchronized (surfaceView.surfaceHolder) {
					surfaceView.canvas = surfaceView.surfaceHolder.lockCanvas();  //准备好一块画布让CPU填上图像
					if (surfaceView.canvas != null) {
						surfaceView.onDraw(surfaceView.canvas);
					}
				}
			} catch (Exception e) {
			} finally {  //无论是否出现异常都会执行到的地方
				if (surfaceView.canvas != null) {
					surfaceView.surfaceHolder.unlockCanvasAndPost(surfaceView.canvas); //显示内容
				}
			}
		}
	}
}
