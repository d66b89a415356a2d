/*
 * Stores questions received as QuestionData in a table keyed by the server QuestionId, with a bulk
 * delete and a lookup by that id; a question displays as its text.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.QuestionData;

@Table(name = "Questions")
public class Question extends Model {

    @Column(name = "QuestionText")
    public String text;
    /**
     * A repeated QuestionId replaces the stored row instead of failing.
     */
    @Column(name = "QuestionId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int questionId;

    public Question(QuestionData question) {
        this.questionId = question.questionId;
        this.text = question.text;
    }

    public Question() {
    }

    public static void deleteAll() {
        new Delete()
                .from(Question.class)
                .execute();
    }

    /**
     * Despite the long parameter, this matches the server QuestionId and not the local row id;
     * returns null when absent.
     */
    public static Question getById(long id) {
        return new Select()
                .from(Question.class)
                .where("QuestionId = ?", id)
                .executeSingle();
    }

    @Override
    public String toString() {
        return text;
    }
}
