/*
 * Serves multiple-choice questions from a bank of string rows, starting with the built-in DATA,
 * which install can replace at runtime with a checked bank. The active bank is held in one
 * volatile field: install swaps it in only after every check passes, and reset points it back at
 * DATA. Each of size, at, categories and nextDifferent reads that field. at maps any int onto a
 * row and a rotation, and Question builds the rotated options plus the index of the correct one.
 */
package cn.eldevan.quizguard.demo;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class QuestionBank {
    // Each row: category, prompt, options (first one correct), hint, explanation.
    private static final String[][] DATA = {
            {"自然科学", "哪种动物属于哺乳动物？", "鲸鱼", "鲨鱼", "金鱼", "想想哪种动物用乳汁喂养宝宝。", "鲸鱼用肺呼吸，并用乳汁哺育幼崽，是哺乳动物。"},
            {"语文", "“安静”的反义词是什么？", "喧闹", "宁静", "平静", "找一个表示声音很多、很热闹的词。", "“喧闹”表示声音杂乱热闹，与“安静”意思相反。"},
            {"英语", "哪个单词的意思是“苹果”？", "apple", "banana", "orange", "banana 是香蕉，orange 是橙子。", "apple 是苹果；banana 是香蕉；orange 是橙子。"},
            {"生活常识", "借来的图书看完后，应该怎么做？", "按时归还", "随手丢掉", "一直留着", "借来的东西还属于它原来的主人。", "按时归还借来的物品，是守信用的表现。"},
            {"逻辑推理", "找规律：圆、方、圆、方，接下来是？", "圆", "方", "三角", "观察这两个图形是怎样交替出现的。", "这组图形按“圆、方”重复，所以接下来是圆。"},
            {"数学思维", "一盒有 4 支笔，两盒共有几支？", "8 支", "6 支", "10 支", "把两盒的支数加在一起。", "4 + 4 = 8，两盒共有 8 支笔。"},
            {"自然科学", "地球绕着哪一个天体公转？", "太阳", "月球", "火星", "白天给地球带来光和热的是它。", "地球绕太阳公转，月球绕地球公转。"},
            {"语文", "“春眠不觉晓”的下一句是什么？", "处处闻啼鸟", "低头思故乡", "白日依山尽", "这一句描写春天早晨听见的声音。", "孟浩然《春晓》：春眠不觉晓，处处闻啼鸟。"},
            {"英语", "英语里的 blue 表示什么颜色？", "蓝色", "红色", "黄色", "晴朗天空常常呈现这种颜色。", "blue 是蓝色；red 是红色；yellow 是黄色。"},
            {"生活常识", "刷牙时暂时不用水，应该怎么做？", "关掉水龙头", "一直开着水", "把水开到最大", "想想怎样减少不必要的用水。", "暂时不用水时关掉水龙头，可以节约用水。"},
            {"逻辑推理", "小明比小红高，小红比小丽高。谁最高？", "小明", "小红", "小丽", "把三个人按从高到矮排一排。", "从高到矮是小明、小红、小丽，所以小明最高。"},
            {"数学思维", "三角形有几条边？", "3 条", "4 条", "5 条", "可以在心里画一个三角形，再数一数。", "三角形由三条线段围成，有 3 条边。"},
            {"自然科学", "磁铁通常能吸住下面哪种物品？", "铁钉", "木筷", "塑料杯", "留意物品是用什么材料做的。", "磁铁能吸引铁等材料，普通木头和塑料不会被吸住。"},
            {"语文", "“一望无际”形容的是什么？", "非常辽阔，看不到边", "非常狭小", "非常吵闹", "“际”在这里有边界的意思。", "“一望无际”表示一眼望不到边，形容十分辽阔。"},
            {"英语", "别人说 Thank you，你可以怎样回应？", "You're welcome.", "Good night.", "I'm hungry.", "对方在表达感谢，你可以说“不客气”。", "You're welcome. 表示“不客气”，常用于回应感谢。"},
            {"生活常识", "在图书馆里，哪种做法更合适？", "轻声交流", "大声追逐", "把书页撕下来", "让身边的人也能安心阅读。", "轻声交流、爱护图书，是尊重其他读者的表现。"},
            {"逻辑推理", "星期一的后两天是星期几？", "星期三", "星期二", "星期四", "先往后数一天，再数一天。", "星期一后一天是星期二，后两天是星期三。"},
            {"数学思维", "8 块饼干平均分给 2 人，每人几块？", "4 块", "3 块", "6 块", "平均分表示两个人拿到的一样多。", "8 ÷ 2 = 4，所以每人分到 4 块。"},
            {"自然科学", "月亮本身会像太阳一样发光吗？", "不会，它反射太阳光", "会，它一直自己发光", "只有晚上会自己发光", "月亮明亮的一面受到太阳照射。", "我们看到的月光，主要是月球反射的太阳光。"},
            {"语文", "“认真”的近义词是什么？", "仔细", "马虎", "随便", "找一个意思接近、做事用心的词。", "“仔细”与“认真”意思接近，都可以形容做事用心。"},
            {"英语", "表示“两只猫”时，哪个说法正确？", "two cats", "two cat", "one cats", "两只不止一只，cat 要用复数形式。", "cat 的复数是 cats，所以“两只猫”是 two cats。"},
            {"生活常识", "发现自己弄坏了借来的文具，应该？", "主动说明并商量补救", "偷偷藏起来", "说是别人弄坏的", "诚实说明情况，才能一起解决问题。", "主动承认并商量补救办法，是负责任的做法。"},
            {"逻辑推理", "找规律：2、4、6、8，接下来是？", "10", "9", "12", "比较相邻的两个数，每次增加多少？", "这组数每次增加 2，所以 8 后面是 10。"},
            {"数学思维", "现在是 3 点，再过 1 小时是几点？", "4 点", "2 点", "5 点", "在钟面上往后数一个小时。", "3 点再过 1 小时就是 4 点。"}
    };

    /**
     * Built only by at, which passes an offset in the range 0 to the option count minus one.
     */
    public static final class Question {
        public final String category;
        public final String prompt;
        public final String[] options;
        public final int correctOption;
        public final String hint;
        public final String explanation;

        /**
         * Expects a row laid out as category, prompt, options, hint, explanation; every cell
         * between the prompt and the hint counts as an option.
         */
        private Question(String[] row, int offset) {
            category = row[0];
            prompt = row[1];
            hint = row[row.length - 2];
            explanation = row[row.length - 1];
            options = new String[row.length - 4];
            // Rotate the options by offset; the correct one (stored first) ends up at correctOption.
            for (int i = 0; i < options.length; i++) options[i] = row[(i + offset) % options.length + 2];
            // With three options and offset 1, options become row[3], row[4], row[2], so the
            // correct text sits at (3 - 1) % 3 = 2; offset 0 leaves it at 0.
            correctOption = (options.length - offset) % options.length;
        }
    }

    /**
     * Volatile so readers see the fully built array that install assigns; a failed install never
     * reaches the assignment, so the previous bank stays in use.
     */
    private static volatile String[][] current = DATA;

    public static int size() {
        return current.length;
    }

    public static void reset() {
        current = DATA;
    }

    /**
     * Synchronized so installs run one at a time; readers are not blocked and keep the old array
     * until the final assignment.
     */
    public static synchronized void install(String[][] questions) {
        if (questions == null || questions.length < 2 || questions.length > 1500) {
            throw new IllegalArgumentException("题库数量不正确");
        }
        String[][] stored = new String[questions.length][];
        Set<String> prompts = new HashSet<String>();
        Set<String> categorySet = new HashSet<String>();
        for (int i = 0; i < questions.length; i++) {
            String[] q = questions[i];
            // 6 to 10 cells leave 2 to 6 options between the prompt and the hint.
            if (q == null || q.length < 6 || q.length > 10) throw new IllegalArgumentException("选项数量不正确");
            stored[i] = q.clone();
            for (String value : q) {
                // Blank or whitespace-only text and text over 1000 chars is rejected in every
                // cell, hint and explanation included.
                if (value == null || value.trim().isEmpty() || value.length() > 1000) {
                    throw new IllegalArgumentException("题目内容不正确");
                }
            }
            // Prompts must be unique across the whole bank, compared as exact strings.
            if (!prompts.add(q[1])) throw new IllegalArgumentException("题目重复");
            categorySet.add(q[0]);
            Set<String> options = new HashSet<String>();
            // Only option cells are compared, so a hint may repeat an option's text.
            for (int j = 2; j < q.length - 2; j++) {
                if (!options.add(q[j])) throw new IllegalArgumentException("选项重复");
            }
        }
        // Two distinct categories mean nextDifferent can find a category change within one pass.
        if (categorySet.size() < 2) throw new IllegalArgumentException("题库至少需要两个学科");
        current = stored;
    }

    public static Question at(int index) {
        // Reads the volatile field once, so the row index and the row come from the same bank even
        // if install runs meanwhile.
        String[][] rows = current;
        // Any index wraps, so -1 maps to the last row and size() maps to row 0.
        int row = Math.floorMod(index, rows.length);
        // Each pass through the bank shifts the option order by one more place.
        int offset = Math.floorMod(index + Math.floorDiv(index, rows.length), rows[row].length - 4);
        return new Question(rows[row], offset);
    }

    public static String[] categories() {
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        // Each category is kept once, in the order its first row appears.
        for (String[] row : current) values.add(row[0]);
        return values.toArray(new String[0]);
    }

    public static int nextDifferent(int index) {
        // The returned index is not wrapped; at wraps it. With the built-in rows, nextDifferent(0)
        // is 1, since rows 0 and 1 differ in category.
        String category = at(index).category;
        // size() steps visit every row once, ending back on the starting row.
        for (int offset = 1; offset <= size(); offset++) {
            if (!category.equals(at(index + offset).category)) return index + offset;
        }
        // Reached only when every row shares the starting category, in which case the caller moves
        // one step on.
        return index + 1;
    }
}
