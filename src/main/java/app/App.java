package app;

import java.util.Date;
import java.util.HashMap;

import org.ocpsoft.prettytime.PrettyTime;

public class App {
    HashMap<Integer,Object> hashMap = new HashMap<>();
    int aa;
    void a(){
    }

    void a(int a){}
    public static void main(String[] args) {
        PrettyTime p = new PrettyTime();
        System.out.println(p.format(new Date()));
        int x = 0;
        for (int i = 50; i >= 0; i-=2) {
            x++;
        }
        System.out.println(x);

        int cislo = 5;
        for (int i = 0; i < args.length; i++) {
            System.out.println(args[i]);
        }
        int[][] arr = {{1,2},{1}};
    }
}
