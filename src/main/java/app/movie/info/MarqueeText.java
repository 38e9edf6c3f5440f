/*
 * Scrolls a TextView's text sideways when it does not fit. setMarqueeText clears any running
 * animation, sets the text and measures it. Only when the text is wider than the given width does
 * it call startMarquee. startMarquee widens the view to the full text width and starts an
 * animation set: a motionless pause followed by an endless leftward scroll.
 */
package app.movie.info;

import android.text.TextPaint;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class MarqueeText {
    /**
     * Scroll speed in pixels per second. The scroll duration is textWidth * 1000 / 50 ms, so 200
     * px of text takes 4000 ms per pass.
     */
    private static final int MARQUEE_WIDTH = 50;

    /**
     * Rounds up so the view is never narrower than the text; for example, 120.3 px becomes 121.
     */
    private int measureTextWidth(TextView textView, String text) {
        TextPaint textPaint = textView.getPaint();
        float textSize = textView.getTextSize();
        textPaint.setTextSize(textSize);
        return (int) Math.ceil(textPaint.measureText(text));
    }

    private void startMarquee(TextView textView, int textWidth, int delayMsec) {
        // テキストサイズに合わせて、TextViewのwidthを設定
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The layout width is set to the whole text width so the text is not clipped before it
        // scrolls.
        layoutParams.width = textWidth;
        textView.setLayoutParams(layoutParams);

        // 始めに3秒待つためのアニメーション
        final Animation anime1 = new TranslateAnimation(0, 0, 0, 0);
        anime1.setDuration(3000L);
        anime1.setRepeatCount(1);
        anime1.setInterpolator(new LinearInterpolator());     //線型補間

        // 繰り返しスクロールを行うためのアニメーション
        final long duration = textWidth * 1000 / MARQUEE_WIDTH;
        Animation anime2 = new TranslateAnimation(0, -textWidth, 0, 0);
        // Delays the scroll until the pause has run; otherwise both animations in the set would
        // begin together.
        anime2.setStartOffset(anime1.getDuration());
        anime2.setDuration(duration);
        anime2.setRepeatCount(Animation.INFINITE);
        anime2.setInterpolator(new LinearInterpolator());     //線型補間

        // 2つのアニメーションを一連のシーケンシャルアニメーションとして登録
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(anime1);
        set.addAnimation(anime2);
        textView.startAnimation(set);
    }

    public void setMarqueeText (TextView target, String text, int duration, int width) throws Exception {
        try {
            target.clearAnimation();
            // Null text is shown as empty and measures 0, so no marquee starts.
            if (text == null) {
                text = "";
            }
            target.setText(text);
            int textWidth = measureTextWidth(target, text);
            if (textWidth > width) {
                startMarquee(target, textWidth, duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception();
        }
    }
}
