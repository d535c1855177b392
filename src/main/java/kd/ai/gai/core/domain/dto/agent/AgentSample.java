/*
 * Mutable bean that sums up one agent for display and is filled through setters. Fields that a
 * caller does not set stay null, so a summary filled only with id, number, name and description
 * carries no picture, colour, prologue or questions.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 智能体概要：智能体广场与试用面板显示的 id、编码、名称、描述；试用面板另有头像、背景色、开场白与开场问题
 */
public class AgentSample {

    /**
     * The id is held as a String, unlike the Long id in Agent.
     */
    private String id;
    private String number;
    private String name;
    private String description;
    private String picture;
    private String bgColor;
    private String prologue;
    /**
     * Opening questions in the order given; the setter stores the list reference itself.
     */
    private List<String> questions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public List<String> getQuestions() {
        return questions;
    }

    public void setQuestions(List<String> questions) {
        this.questions = questions;
    }
}
