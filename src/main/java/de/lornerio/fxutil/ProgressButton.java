/*
 * Shows a progress bar as the background image of a button, keeping the button's own background
 * fills beneath it. setProgress paints the unfinished color over the whole canvas, then paints the
 * finished fraction from the left, snapshots the canvas and installs it as the background image.
 * Width and height listeners redraw at the new size through updateImage. clearProgress drops the
 * image and sets progress to -1, which stops resize redraws until setProgress is called again.
 */
package de.lornerio.fxutil;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.paint.Color;

public class ProgressButton extends Button {

	private final Canvas canvas;
	private final GraphicsContext gc;
	private Color done = Color.GREEN;
	private Color todo = Color.RED;
	private double progress;
	private boolean update;
	private Background background;
	private List<BackgroundFill> fills;

	public ProgressButton() {
		canvas = new Canvas();
		gc = canvas.getGraphicsContext2D();
		widthProperty().addListener((obs,old,val) -> updateImage());
		heightProperty().addListener((obs,old,val) -> updateImage());
		clearProgress();
	}
	
	final public void clearProgress() {
		canvas.setWidth(10);
		canvas.setHeight(10);
		gc.clearRect(0, 0, 10, 10);
		// A negative value marks "no progress shown"; its rounded value, -100, never matches
		// 0..100, so the next setProgress always draws.
		progress = -1;
		update = false;
		background = getBackground();
		if (background == null) return;
		fills = background.getFills();
		// Rebuilds the background with the same fills and no images, which removes the progress
		// bar.
		background = new Background(fills,null);
		setBackground(background);
	}
	
	public void setColors(Color todo, Color done) {
		this.todo = todo;
		this.done = done;
	}

	public void setProgress(double p) {
		background = getBackground();
		if (background == null) return;
		if (p < 0.) p = 0.;
		if (p > 1.) p = 1.;
		// Skips the redraw when the whole percentage is unchanged, e.g. 0.421 and 0.424 both round
		// to 42; update forces a redraw after a resize and stays true until clearProgress.
		if ((Math.round(p*100) == Math.round(progress*100)) && (!update)) return;
		progress = p;
		double h = getHeight();
		double w = getWidth();
		canvas.setWidth(w);
		canvas.setHeight(h);
		gc.setFill(todo);
		gc.fillRect(0, 0, w, h);
		if (p > 0.) {
			gc.setFill(done);
			// The finished part spans p*w pixels, e.g. 0.25 on a 200 px button gives 50 px.
			gc.fillRect(0, 0, p*w, h);
		}
		BackgroundImage image = new BackgroundImage(canvas.snapshot(null, null), BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, null, null);
		fills = background.getFills();
		List<BackgroundImage> list = new LinkedList<BackgroundImage>();
		list.add(image);
		setBackground(new Background(fills,list));
	}

	public double getProgress() {
		return progress;
	}

	private void updateImage() {
		if (progress >= 0) {
			update = true;
			setProgress(progress);
		}
	}

}
