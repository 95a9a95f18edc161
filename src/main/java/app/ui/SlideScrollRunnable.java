/*
 * Posted to jump the slides screen to a page: it sets the page index and then shows the page with
 * an offset scaled from the captured values.
 */
package app.ui;

import com.obtevan.myandroidauto.SlidesActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SlideScrollRunnable implements Runnable {
    public final SlidesActivity activity;
    public final int $i;
    public final int $during;
    public final float $scale;

    public SlideScrollRunnable(SlidesActivity slidesActivity, int i, int i2, float f) {
        this.activity = slidesActivity;
        this.$i = i;
        this.$during = i2;
        this.$scale = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SlidesActivity slidesActivity = this.activity;
        Intrinsics.checkNotNullParameter(slidesActivity, "this$0");
        slidesActivity.index = this.$i;
        // The offset is -$during × $scale / 3; for example, $during 300 and $scale 1.5 give -150.
        slidesActivity.showPage((-this.$during) * this.$scale / 3);
    }
}
