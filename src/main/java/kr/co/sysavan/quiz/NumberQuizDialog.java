/*
 * Shows an addition quiz dialog with two operands that sum to at most 8 and ten number buttons, 0
 * to 9. A tap plays a click, shows the number, locks all the buttons and checks the answer a
 * second later. A right answer calls onSuccess and dismisses; a wrong one draws a new question and
 * shakes the layout, and the buttons unlock only when the shake ends. The close button calls
 * onClose and dismisses. Views are looked up in onCreate, so the lazy button list and the shake
 * animator must not be read before then.
 */
package kr.co.sysavan.quiz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kr.co.sysavan.pinkfongid.membership.ui.view.ViewExtensionsKt;

public final class NumberQuizDialog extends Dialog {

    public static final Companion Companion = new Companion();

    private final MediaPlayer clickSound;

    private final Random random = new Random();
    /**
     * Both lazy values look up views, so they are first read only after onCreate has set the
     * content view.
     */
    private final Lazy<List<TextView>> numberViews;
    private final Lazy<ObjectAnimator> shakeAnimator;
    @NotNull
    private final Context context;
    private LinearLayout rootLayout;
    private TextView leftOpText;
    private TextView rightOpText;
    private TextView resultText;

    @Nullable
    private final Function0<Unit> onSuccess;

    @Nullable
    private final Function0<Unit> onClose;

    public NumberQuizDialog(@NotNull Context context, @Nullable Function0<Unit> onSuccess, @Nullable Function0<Unit> onClose) {
        super(context);

        this.context = context;
        this.onSuccess = onSuccess;
        this.onClose = onClose;

        this.clickSound = MediaPlayer.create(getContext(), R.raw.click_sound);

        this.numberViews = LazyKt.lazy(new NumberQuizDialog.NumberViewsProvider());
        this.shakeAnimator = LazyKt.lazy(new NumberQuizDialog.ShakeAnimatorProvider());
    }

    private void setViewsClickable(List<? extends View> views, boolean clickable) {
        for (View view : views) {
            view.setClickable(clickable);
        }

    }

    private static void handleAnswerDelayed(@NotNull NumberQuizDialog dialog, int answer) {
        // A dialog closed during the delay has already reported its close.
        if (dialog.isShowing()) {
            dialog.onAnswerSelected(answer);
        }
    }

    private static void onNumberTapped(@NotNull final NumberQuizDialog dialog, final int number, View view) {
        dialog.clickSound.start();
        dialog.resultText.setText(String.valueOf(number));
        // The buttons stay locked until a wrong answer's shake ends; a right answer dismisses the
        // dialog, so they are never unlocked in that case.
        dialog.setViewsClickable(dialog.getNumberViews(), false);
        // Give the player a moment to see the chosen number before checking it
        view.postDelayed(() -> handleAnswerDelayed(dialog, number), 1000L);
    }

    private void resetQuiz() {
        this.generateQuestion();
        this.resultText.setText("?");
    }

    private void generateQuestion() {
        // num1 is 1 to 8 and num2 is 0 to 8 - num1, so the sum is 1 to 8 and always has a button.
        // For example, num1 = 3 gives nextInt(6), so num2 is 0 to 5 and the sum is 3 to 8.
        int num1 = this.random.nextInt(8) + 1;
        int num2 = this.random.nextInt(9 - num1);

        this.leftOpText.setText(String.valueOf(num1));
        this.rightOpText.setText(String.valueOf(num2));
    }

    private void initViews() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        leftOpText = (TextView) findViewById(R.id.operand_left);
        rightOpText = (TextView) findViewById(R.id.operand_right);
        resultText = (TextView) findViewById(R.id.result);
        // Runs only after the TextViews are found, since resetQuiz writes to them.
        resetQuiz();
        setupListeners();
        setCanceledOnTouchOutside(false);
    }

    private void setupListeners() {
        int index = 0;
        for (TextView numberView : getNumberViews()) {
            // The list index is the answer a button sends, so number_0 sends 0 and number_9 sends
            // 9.
            final int number = index;
            numberView.setOnClickListener(view -> onNumberTapped(this, number, view));
            index++;
        }
        ImageView closeButton = (ImageView) findViewById(R.id.close_button);
        ViewExtensionsKt.increaseTouchScale(closeButton, 15);
        closeButton.setOnClickListener(view -> onCloseClicked(this, view));
    }

    private boolean isCorrectAnswer(int answer) {
        // Reads the operands back from the TextViews, so it relies on generateQuestion having
        // written plain integers there.
        int left = Integer.parseInt(leftOpText.getText().toString());
        return left + Integer.parseInt(rightOpText.getText().toString()) == answer;
    }

    private static void onCloseClicked(NumberQuizDialog dialog, View view) {
        // onClose runs before dismiss, while the dialog is still showing.
        Function0<Unit> onClose = dialog.onClose;
        if (onClose != null) {
            onClose.invoke();
        }
        dialog.dismiss();
    }

    private void onAnswerSelected(int answer) {
        if (isCorrectAnswer(answer)) {
            Function0<Unit> onSuccess = this.onSuccess;
            if (onSuccess != null) {
                onSuccess.invoke();
            }

            dismiss();
        } else {
            // The new question appears at once, while the buttons stay locked until the shake
            // ends.
            resetQuiz();
            getShakeAnimator().start();
        }

    }

    private List<TextView> getNumberViews() {
        return numberViews.getValue();
    }

    private ObjectAnimator getShakeAnimator() {
        return shakeAnimator.getValue();
    }

    @Override
    public void dismiss() {
        // The shake's end listener touches the dialog's views, so it is removed before the dialog
        // goes away. Each show builds a new dialog, so the click sound is released here.
        getShakeAnimator().removeAllListeners();
        clickSound.release();
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_number_quiz);

        initViews();

    }

    @Override
    public void show() {
        // requestFeature must come before content is added, and super.show() is what first runs
        // onCreate and its setContentView, so the feature is requested before showing.
        Window window = getWindow();
        if (window != null) {
            // Show without focus so the system UI visibility flags are kept
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // FLAG_NOT_FOCUSABLE is set only around super.show() and cleared after, so
            // the dialog can still take input.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.getDecorView().setSystemUiVisibility(5894);
            super.show();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // With no window, the dialog is shown plainly without setting any flags.
        if (window == null) {
            super.show();
        }

    }

    /**
     * Runs on the first read of numberViews and finds the ten buttons through the dialog's
     * findViewById, so the content view must already be set.
     */
    private final class NumberViewsProvider implements Function0<List<TextView>> {
        NumberViewsProvider() {

        }

        @Override
        public List<TextView> invoke() {
            int[] ids = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
                    R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
            List<TextView> views = new ArrayList<>(ids.length);
            for (int id : ids) {
                views.add((TextView) findViewById(id));
            }
            return views;
        }
    }

    private final class ShakeAnimatorProvider implements Function0<ObjectAnimator> {
        ShakeAnimatorProvider() {

        }

        @Override
        public ObjectAnimator invoke() {
            // With REVERSE mode and 5 repeats, the shake runs 6 passes of 100 ms, about 600 ms in
            // all. It swings between -20 and 20 pixels and ends at -20 after the last reverse
            // pass.
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -20.0F, 20.0F);
            // rootLayout is read when the animator is first built, so that first read must come
            // after initViews.
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(rootLayout, holder);
            animator.setDuration(100L);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.setRepeatCount(5);
            animator.addListener(new ShakeAnimatorListener(NumberQuizDialog.this));
            return animator;
        }
    }

    static final class ShakeAnimatorListener implements Animator.AnimatorListener {
        final NumberQuizDialog dialog;

        public ShakeAnimatorListener(NumberQuizDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onAnimationStart(@NotNull Animator animator) {
        }

        @Override
        public void onAnimationRepeat(@NotNull Animator animator) {
        }

        @Override
        public void onAnimationEnd(@NotNull Animator animator) {
            // Returns the layout to rest, since the last reverse pass leaves it at -20.
            dialog.rootLayout.setTranslationX(0.0F);
            // This is the only place the buttons are unlocked after a wrong answer.
            dialog.setViewsClickable(dialog.getNumberViews(), true);
        }

        @Override
        public void onAnimationCancel(@NotNull Animator animator) {
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
