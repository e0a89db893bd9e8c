package kd.bos.entity.botp;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.alibaba.fastjson.JSON;

/** Stand-in host: the conversion rules between two entities, read from convertrules/*.json on the class path. */
public class ConvertRuleCache {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        try {
            Enumeration<URL> dirs = ConvertRuleCache.class.getClassLoader().getResources("convertrules");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    ConvertRuleElement rule = new ConvertRuleElement(
                            JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                    if (sourceEntityNumber.equals(rule.getSourceEntityNumber())
                            && targetEntityNumber.equals(rule.getTargetEntityNumber())) {
                        rules.add(rule);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return rules;
    }
}
