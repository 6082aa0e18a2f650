/*
 * Starts the Spring application and provides the beans it shares: a PrettyTime formatter, a BCrypt
 * password encoder, the authentication manager from Spring's configuration, and the security
 * filter chain. Before Spring starts, main prints the current moment as relative time, then a loop
 * count, then each command-line argument on its own line. The filter chain sends the login form to
 * /login, reads the username from the "email" parameter, goes to /home on success and back to
 * /main?error on failure.
 */
package app;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
public class App {
    public static void main(String[] args) {
        PrettyTime p = new PrettyTime();
        System.out.println(p.format(new Date()));
        // The loop below runs for i = 50, 48, …, 0, which is 26 values, so x ends at 26.
        int x = 0;
        for (int i = 50; i >= 0; i-=2) {
            x++;
        }
        System.out.println(x);

        for (int i = 0; i < args.length; i++) {
            System.out.println(args[i]);
        }
        // The context starts only after the console output, so none of the beans exist while main
        // prints.
        SpringApplication.run(App.class, args);
    }

    @Bean
    PrettyTime prettyTime() {
        return new PrettyTime();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        // Exposes the manager that Spring Boot builds, so other beans can inject an
        // AuthenticationManager directly.
        return configuration.getAuthenticationManager();
    }

    /**
     * The main page, sign up, password reset and the error pages are open; everything else needs a
     * login, made through the form on the main page.
     */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Because defaultSuccessUrl is given true, every successful login lands on /home, even
        // when another page was requested first; the trailing * lets the reset URLs match with
        // added characters in the same path segment.
        http.authorizeRequests()
                .antMatchers("/", "/main", "/sign_up", "/requestResetPassword*", "/resetPassword*",
                        "/updatePassword*", "/errors/**", "/error").permitAll()
                .anyRequest().authenticated()
                .and().formLogin().loginPage("/main").loginProcessingUrl("/login")
                .usernameParameter("email").defaultSuccessUrl("/home", true).failureUrl("/main?error");
        return http.build();
    }
}
