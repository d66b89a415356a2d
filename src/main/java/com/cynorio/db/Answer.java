/*
 * ActiveAndroid row for one answer option of a Question, deleted by cascade with its question.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.cynorio.socket.data.AnswerData;

@Table(name = "Answers")
public class Answer extends Model {

    @Column(name = "AnswerId")
    public int          answerId;
    @Column(name = "AnswerText")
    public String       text;
    @Column(name = "Question", onDelete = Column.ForeignKeyAction.CASCADE)
    public Question     question;

    public Answer() {}

    /**
     * Leaves question unset; assign it before save or the answer is linked to no question.
     */
    public Answer(AnswerData answerData) {
        this.answerId = answerData.answerId;
        this.text     = answerData.text;
    }

    /**
     * Clears answers of every question at once.
     */
    public static void deleteAll() {
        new Delete().from(Answer.class).execute();
    }

    @Override
    public String toString() {
        return text;
    }

}
