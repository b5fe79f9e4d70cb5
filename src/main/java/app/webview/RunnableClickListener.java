/*
 * Adapts a Runnable to a view click listener, running the task directly on each tap.
 */
package app.webview;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

    public final Runnable task;

    public RunnableClickListener(Runnable task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.run();
    }
}
