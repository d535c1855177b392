/*
 * Stores two apps and four processes, then checks lookup by number and the lists of enabled
 * processes. Process C is disabled and D belongs to app fi. So group 7 yields B and D, app gai
 * yields A and B, and app gai narrowed to group 7 yields only B. A comes before B although its id
 * is larger, and every listed skill has type PROCESS.
 */
package kd.ai.gai.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import kd.ai.gai.core.domain.vo.Skill;

/**
 * Processes found by number, and the enabled ones listed by group and by app.
 */
class ProcessServiceTest {

    private static List<String> numbers(List<Skill> skills) {
        List<String> numbers = new ArrayList<>();
        // Each skill becomes number:type, so one list comparison checks both membership and order.
        skills.forEach(skill -> numbers.add(skill.getNumber() + ":" + skill.getType()));
        return numbers;
    }

    @Test
    void processesAreFoundByNumberAndListedWhenEnabledByGroupAndApp() {
        Client client = new Client();
        client.run("store bos_app {\"id\": 31, \"number\": \"gai\"}");
        client.run("store bos_app {\"id\": 32, \"number\": \"fi\"}");
        client.run("store gai_process {\"id\": 71, \"number\": \"B\", \"name\": \"报销\", \"enable\": \"1\", \"group\": 7, \"app\": 31}");
        client.run("store gai_process {\"id\": 72, \"number\": \"A\", \"name\": \"天气\", \"enable\": \"1\", \"group\": 8, \"app\": 31}");
        client.run("store gai_process {\"id\": 73, \"number\": \"C\", \"name\": \"停用\", \"enable\": \"0\", \"group\": 7, \"app\": 31}");
        client.run("store gai_process {\"id\": 74, \"number\": \"D\", \"name\": \"付款\", \"enable\": \"1\", \"group\": 7, \"app\": 32}");

        assertEquals("72 天气", ProcessService.getProcessByNumber("A").getId() + " " + ProcessService.getProcessByNumber("A").getName());
        // An unknown number gives null.
        assertNull(ProcessService.getProcessByNumber("X"));
        assertEquals(Arrays.asList("B:PROCESS", "D:PROCESS"), numbers(ProcessService.getProcessListDataByGroupIds(new Long[]{7L})));
        // The app is passed by its number, gai, not by its id 31; a null group array applies no
        // group filter.
        assertEquals(Arrays.asList("A:PROCESS", "B:PROCESS"), numbers(ProcessService.getProcessListDataByAppid("gai", null)));
        assertEquals(Arrays.asList("B:PROCESS"), numbers(ProcessService.getProcessListDataByAppid("gai", new Long[]{7L})));
    }
}
