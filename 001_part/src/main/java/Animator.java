import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a Pile by elapsed time and draws its current frame at a position.
 */
public final class Animator {

	private Pile sheet;

	private int animation = -1;

	// plays left; -1 loops forever
	private int loops;

	private int step;

	private int elapsed;

	private boolean finished = true;

	private int x;

	private int y;

	public final void setSprite(Pile sheet) {
		this.sheet = sheet;
		this.animation = -1;
		this.finished = true;
	}

	public final Pile getSprite() {
		return this.sheet;
	}

	/**
	 * Starts animation anim from its first frame. loops is the number of plays, -1 forever (any
	 * count below 1 other than -1 plays once).
	 */
	public final void play(int anim, int loops) {
		this.animation = anim;
		this.loops = (loops == -1 || loops > 0) ? loops : 1;
		this.step = 0;
		this.elapsed = 0;
		this.finished = this.sheet == null || this.sheet.getAnimationLength(anim) == 0;
	}

	/**
	 * Advances by ms milliseconds. A frame with a duration of 0 or less is held for one update.
	 */
	public final void update(int ms) {
		if (this.finished) {
			return;
		}
		this.elapsed += ms;
		int count = this.sheet.getAnimationLength(this.animation);
		int d;
		while (!this.finished && this.elapsed >= (d = this.sheet.getAnimationDuration(this.animation, this.step))) {
			this.elapsed = d > 0 ? this.elapsed - d : 0;
			if (++this.step >= count) {
				if (this.loops != -1 && --this.loops <= 0) {
					this.step = count - 1;
					this.finished = true;
				} else {
					this.step = 0;
				}
			}
			if (d <= 0) {
				break;
			}
		}
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void paint() {
		if (this.sheet == null || this.animation < 0 || this.sheet.getAnimationLength(this.animation) == 0) {
			return;
		}
		Graphics g = ScreenBase.graphics;
		this.sheet.drawFrame(g, this.sheet.getAnimationFrame(this.animation, this.step), this.x, this.y);
	}
}
