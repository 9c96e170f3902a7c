/*
 * Keys for ActivitiesHolder; each type maps to at most one activity.
 */
package com.bradebex.vcemobileandroid.singletone;

public enum ActivityType
{
    ExamModes,
    ConcreteExamMode,
    InResultsModeReview,
    ExamResults
}
