/*
 * Runs a six-question yes/no screening on one screen. The crisis-line button tries to open the
 * dialer and falls back to copying the number. The questionnaire button hides the intro card and
 * starts showQuestion at index 0. Each showQuestion call replaces the single question view, and
 * its yes/no listeners record the answer at questionNum and advance by one, so questionNum and
 * answers are the state shared across calls. An index past the end calls showSummary, which
 * renders each stored answer through setAnswer.
 */
package org.ixsadex.airforceleaders.view.ace;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.ixsadex.airforceleaders.BaseRootActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;

public class AceActivity extends BaseRootActivity {

    /**
     * NA marks a question never answered, including ones passed over by the branch in
     * showQuestion.
     */
    private enum Answer { YES, NO, NA }

    private Context context;
    View aceCard = null;
    ScrollView questionsScrollView = null;
    LinearLayout questionsLinearLayout = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept for the Toast in the crisis-line fallback.
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ace);
        aceCard = findViewById(R.id.aceCard);
        questionsScrollView = (ScrollView) findViewById(R.id.questionsScrollView);
        questionsLinearLayout = (LinearLayout) findViewById(R.id.questions);

        findViewById(R.id.crisisLine).setOnClickListener(crisisLineClickListener);
        findViewById(R.id.questionnaireButton).setOnClickListener(questionnaireClickListener);
    }



    @Override
    public MenuNavigationHelper.RootMenuItem getRootMenuItem() { return MenuNavigationHelper.RootMenuItem.ACE; }


    private View.OnClickListener crisisLineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // ACTION_DIAL opens the dialer with the number filled in without placing the call;
                // any exception, such as no app handling the intent, falls into the catch.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(getString(R.string.crisisLineNumber)));
                startActivity(intent);
            } catch (Exception e) {
                // The fallback copies the number text to the clipboard and tells the user with a
                // long toast.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.militaryCrisisLine),
                        getString(R.string.crisisLineNumberText)));
                Toast.makeText(context, getString(R.string.couldNotFindAppNumber), Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener questionnaireClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showQuestionnaire();
        }
    };

    /**
     * Index of the question on screen. The yes/no listeners read it when tapped, and it matches
     * the shown question because only one question view exists at a time.
     */
    private int questionNum = 0;
    /**
     * One slot per question index 0-5, all starting as NA; its length is the bound showQuestion
     * checks to reach the summary.
     */
    private Answer[] answers = { Answer.NA, Answer.NA, Answer.NA, Answer.NA, Answer.NA, Answer.NA };

    private void showQuestionnaire() {
        aceCard.setVisibility(View.GONE);
        showQuestion(0);
    }

    private void showQuestion(int q) {
        // Any index outside 0-5 ends the run; answering index 5 calls showQuestion(6) and shows
        // the summary.
        if ((q < 0) || (q >= answers.length)) {
            showSummary();
            return;
        }
        if ((q == 2) && (answers[1] == Answer.NO)) { // "no" to the second question skips to the last one
            // Trace: NO at index 1 calls showQuestion(2), which jumps to 5. Indexes 2-4 keep their
            // stored value, which is NA on a first run, and the summary shows them that way.
            showQuestion(5);
            return;
        }
        // Set before building the view so the listeners below record into this question's slot.
        questionNum = q;
        // Clearing first keeps only one question view in the container.
        questionsLinearLayout.removeAllViews();

        // set background color each time because it may change
        int color;
        // Three color bands: indexes 0-1, 2 and 3-5.
        if (questionNum < 2) {                      // 0-1
            color = R.color.aceQ1_2;
        } else if (questionNum > 2) {               // 3-5
            color = R.color.aceQ4_6;
        } else {                                    // 2
            color = R.color.aceQ3;
        }
        questionsScrollView.setBackgroundColor(ContextCompat.getColor(this, color));

        // add new question
        LinearLayout vg = (LinearLayout) getLayoutInflater().inflate(R.layout.ace_question, questionsLinearLayout, false);

        TextView inThePast = (TextView) vg.findViewById(R.id.inThePast);
        // Indexes 0-4 use the past-month wording; only the last question, index 5, uses the
        // three-month wording.
        if (questionNum < 5) {
            inThePast.setText(getString(R.string.inThePastMonth));
        } else {
            inThePast.setText(getString(R.string.inThePast3Months));
        }

        TextView question = (TextView) vg.findViewById(R.id.questionText);
        TextView example = (TextView) vg.findViewById(R.id.exampleText);
        // Hidden by default and shown only for index 5, the one case with example text.
        example.setVisibility(View.GONE);

        // The default keeps questionText assigned for the compiler; every index reaching here is
        // 0-5 and is matched by a case.
        int questionText = R.string.aceQ1;
        switch (questionNum) {
            case 0:
                questionText = R.string.aceQ1; setTitle(getString(R.string.aceQuestion1)); break;
            case 1:
                questionText = R.string.aceQ2; setTitle(getString(R.string.aceQuestion2)); break;
            case 2:
                questionText = R.string.aceQ3; setTitle(getString(R.string.aceQuestion3)); break;
            case 3:
                questionText = R.string.aceQ4; setTitle(getString(R.string.aceQuestion4)); break;
            case 4:
                questionText = R.string.aceQ5; setTitle(getString(R.string.aceQuestion5)); break;
            case 5:
                questionText = R.string.aceQ6; setTitle(getString(R.string.aceQuestion6));
                example.setVisibility(View.VISIBLE);
                example.setText(R.string.aceQ6Examples);
                break;
        }
        question.setText(getString(questionText));

        vg.findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answers[questionNum] = Answer.NO;
                showQuestion(questionNum+1);
            }
        });

        vg.findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answers[questionNum] = Answer.YES;
                showQuestion(questionNum+1);
            }
        });

        // Inflated with attachToRoot false, so the layout params are set here before addView.
        vg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT));
        questionsLinearLayout.addView(vg);
        // Ensures the question area is shown once a question has been added.
        questionsScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same container as the questions, so it replaces the last question view.
     */
    private void showSummary() {
        questionsScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.darkGrey));
        questionsLinearLayout.removeAllViews();

        LinearLayout vg = (LinearLayout) getLayoutInflater().inflate(R.layout.ace_summary, questionsLinearLayout, false);

        String commentText1 = getString(R.string.summaryComment1);
        String commentText2 = getString(R.string.summaryComment2);

        setAnswer(vg, answers[0], R.id.q1);
        setAnswer(vg, answers[1], R.id.q2);
        setAnswer(vg, answers[2], R.id.q3);
        setAnswer(vg, answers[3], R.id.q4);
        setAnswer(vg, answers[4], R.id.q5);
        setAnswer(vg, answers[5], R.id.q6);

        Spanned styledCommentText1;
        Spanned styledCommentText2;
        // fromHtml with a mode flag exists from API 24 (N); older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            styledCommentText1 = Html.fromHtml(commentText1, Html.FROM_HTML_MODE_LEGACY);
            styledCommentText2 = Html.fromHtml(commentText2, Html.FROM_HTML_MODE_LEGACY);
        } else {
            styledCommentText1 = Html.fromHtml(commentText1);
            styledCommentText2 = Html.fromHtml(commentText2);
        }

        TextView comment = (TextView) vg.findViewById(R.id.summaryText1);
        comment.setText(styledCommentText1);

        comment = (TextView) vg.findViewById(R.id.summaryText2);
        comment.setText(styledCommentText2);

        vg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT));
        questionsLinearLayout.addView(vg);
    }

    /**
     * Styles one summary cell: YES is white on bright red, NO is dark grey on white, and NA is
     * white text over a drawable background instead of a plain color.
     */
    private void setAnswer(ViewGroup vg, Answer answer, int id) {
        TextView tv = (TextView) vg.findViewById(id);
        String text = "";
        int textColor;
        int bgColor;
        switch (answer) {
            case YES:
                text = getString(R.string.yes);
                textColor = R.color.white;
                bgColor = R.color.brightRed;
                tv.setTextColor(ContextCompat.getColor(this, textColor));
                tv.setBackgroundColor(ContextCompat.getColor(this, bgColor));
                break;
            case NO:
                text = getString(R.string.no);
                textColor = R.color.darkGrey;
                bgColor = R.color.white;
                tv.setTextColor(ContextCompat.getColor(this, textColor));
                tv.setBackgroundColor(ContextCompat.getColor(this, bgColor));
                break;
            case NA:
                text = getString(R.string.na);
                textColor = R.color.white;
                bgColor = R.drawable.rect_white_stroke;
                tv.setTextColor(ContextCompat.getColor(this, textColor));
                tv.setBackground(ContextCompat.getDrawable(this, bgColor));
                break;
        }
        tv.setText(text);
    }
}
