/*
 * Maps each question type to the layout resource of its container view. The static block fills a
 * lookup map from all six constants when the enum is initialised, and find reads from that map.
 * SingleChoice and MultipleChoice share the choice layout.
 */
package com.bradebex.vcemobileandroid.fragment;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.reader.QuestionType;

import java.util.HashMap;
import java.util.Map;

enum QuestionTypeToLayoutMapping {
    SingleChoice(QuestionType.SingleChoice, R.layout.view_question_container_choice),
    MultipleChoice(QuestionType.MultipleChoice, R.layout.view_question_container_choice),
    FillInTheBlank(QuestionType.FillInTheBlank, R.layout.view_question_container_fill_in_the_blank),
    SelectAndPlace(QuestionType.SelectAndPlace, R.layout.view_question_container_select_and_place),
    PointAndShoot(QuestionType.PointAndShoot, R.layout.view_question_container_point_and_shoot),
    HotArea(QuestionType.HotArea, R.layout.view_question_container_hot_area);

    private static final Map<QuestionType, Integer> lookup = new HashMap<QuestionType, Integer>();

    private final QuestionType questionType;
    private final int layoutResId;

    static {
        for (QuestionTypeToLayoutMapping questionTypeToLayoutMapping : QuestionTypeToLayoutMapping.values()) {
            lookup.put(questionTypeToLayoutMapping.questionType, questionTypeToLayoutMapping.layoutResId);
        }
    }

    /**
     * Throws RuntimeException for any type that has no constant, including null, which has no
     * entry in the map. For example, find(QuestionType.HotArea) returns the hot-area layout id.
     */
    static int find(QuestionType type) {
        Integer layoutResId =  lookup.get(type);
        if (layoutResId == null) {
            throw new RuntimeException(String.format("Unknown question type: %s", type));
        }
        return layoutResId;
    }

    QuestionTypeToLayoutMapping(QuestionType questionType, int layoutResId) {
        this.questionType = questionType;
        this.layoutResId = layoutResId;
    }
}
