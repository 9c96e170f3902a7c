/*
 * lib.js -- script of the question pages (question.html, casestudy.html) that the exam parser
 * writes into the cache. It needs jQuery (jquery.js) loaded before it.
 *
 * Talking to the app: the page never calls Java directly. Each report is one console message,
 * the JSON text {"method": <name>, "params": {...}} written with console.log; HtmlView's
 * WebChromeClient parses it and calls the public method <name>(JSONObject params) of its
 * callbacks object. The exact messages (JSON.stringify output, keys in this order) are:
 *
 *   {"method":"onAnswerCheckedChanged","params":{"answerLetter":"B","checked":true}}
 *       an answer input was checked or unchecked by the user. answerLetter is the answer's own
 *       letter (Answer.getLetter), not its shown position. After every click/change the page
 *       reports each answer whose state differs from what it last reported: first the ones
 *       that became unchecked, then the ones that became checked, each group in letter order
 *       (so picking radio C after radio A sends A/false, then C/true).
 *   {"method":"changeAnswerPositionLetter","params":{"answerLetter":"C","newPositionLetter":"A"}}
 *   {"method":"onAnswersShuffled","params":{}}
 *       sent by callOnAnswersShuffledCallback(): one changeAnswerPositionLetter for every
 *       answer in shown order (position letters A, B, C, ...), then onAnswersShuffled.
 *   {"method":"onCorrectAnswerVisibilityChanged","params":{"currentVisibility":true}}
 *       sent by callOnCorrectAnswerVisibilityChangedCallback(visible).
 *   {"method":"onImageClicked","params":{"imageSrc":"image_1.png"}}
 *       an image was tapped; imageSrc is the img's data-src attribute as the exam parser wrote
 *       it: on question pages the file name in the question's folder ("image_1.png"; the
 *       question screen prefixes "<offset>/"), on case-study pages the path under the app
 *       cache dir ("1234/image_1.png"). An img without data-src reports the path under the
 *       cache dir taken from its content:// URL, else its src attribute.
 *   {"method":"onExhibitsButtonClicked","params":{}}
 *   {"method":"onCaseStudyButtonClicked","params":{}}
 *       the Exhibits / Case study buttons of the question page were tapped.
 *
 * Functions the app calls through "javascript:" URLs (see widget/HtmlView.java):
 *   checkAnswers(letters)       check exactly the answers whose letters are in the string
 *                               (e.g. "AC"); restores saved state, so nothing is reported.
 *   swapAnswers(a, b)           swap the shown positions of the answers with letters a and b,
 *                               and relabel the shown letters by position.
 *   callOnAnswersShuffledCallback()
 *   callOnCorrectAnswerVisibilityChangedCallback(visible)
 *   removeAnswersHighlighting() remove answer colours and the checked-answer highlight, and
 *                               keep the highlight off from then on.
 * HtmlView also runs jQuery snippets that rely on the page markup: '.answer' elements with a
 * corrected="true|false" attribute, '.answer input', '.answer-letter' (text starts with the
 * shown letter), '.explanation', '.explanation-answers .correct-answer' and '.user-answer'.
 *
 * Helpers for other callers (not used by HtmlView): shuffleAnswers(order), showCorrectAnswers(
 * correctColor, incorrectColor), hideCorrectAnswers(), fillExplanationAnswers(),
 * disableAnswers(), getCheckedAnswersLetters(), setFontSize(percent).
 * Font size itself comes from the WebView's default font size: style.css uses relative sizes.
 */
(function (window, $) {
    'use strict';

    var reportedChecked = {};
    var highlightingEnabled = true;

    function log(text) {
        if (window.console && window.console.log) {
            window.console.log(text);
        }
    }

    function send(method, params) {
        log(JSON.stringify({method: method, params: params || {}}));
    }

    function positionLetter(index) {
        return String.fromCharCode(65 + index);
    }

    function answers() {
        return $('.answer');
    }

    function letterOf(answer) {
        return $(answer).attr('letter');
    }

    function isChecked(answer) {
        return $(answer).find('input').is(':checked');
    }

    function answerByLetter(letter) {
        var found = null;
        answers().each(function () {
            if (letterOf(this) === String(letter)) {
                found = this;
                return false;
            }
            return true;
        });
        return found;
    }

    function updateHighlight() {
        answers().each(function () {
            $(this).toggleClass('answer-checked', highlightingEnabled && isChecked(this));
        });
    }

    function rememberCheckedState() {
        reportedChecked = {};
        answers().each(function () {
            reportedChecked[letterOf(this)] = isChecked(this);
        });
        updateHighlight();
    }

    function reportCheckedChanges() {
        var unchecked = [], checked = [], i;
        answers().each(function () {
            var letter = letterOf(this), now = isChecked(this);
            if ((reportedChecked[letter] === true) !== now) {
                (now ? checked : unchecked).push(letter);
                reportedChecked[letter] = now;
            }
        });
        unchecked.sort();
        checked.sort();
        for (i = 0; i < unchecked.length; i++) {
            send('onAnswerCheckedChanged', {answerLetter: unchecked[i], checked: false});
        }
        for (i = 0; i < checked.length; i++) {
            send('onAnswerCheckedChanged', {answerLetter: checked[i], checked: true});
        }
        updateHighlight();
    }

    function relabelAnswers() {
        answers().each(function (index) {
            var letter = positionLetter(index);
            $(this).attr('position-letter', letter);
            $(this).find('.answer-letter').text(letter + '.');
        });
    }

    function imageSourceOf(img) {
        var dataSrc = $(img).attr('data-src'), src = img.src || '', match;
        if (dataSrc) {
            return dataSrc;
        }
        match = /^content:\/\/[^\/]+\/(.*)$/.exec(src);
        if (match) {
            return decodeURIComponent(match[1]);
        }
        return $(img).attr('src') || src;
    }

    /* ---- functions called by the app ---- */

    window.checkAnswers = function (letters) {
        letters = letters === null || letters === undefined ? '' : String(letters);
        answers().each(function () {
            $(this).find('input').prop('checked', letters.indexOf(letterOf(this)) >= 0);
        });
        rememberCheckedState();
    };

    window.swapAnswers = function (first, second) {
        var a = answerByLetter(first), b = answerByLetter(second), marker;
        if (!a || !b || a === b) {
            return;
        }
        marker = document.createElement('span');
        a.parentNode.insertBefore(marker, a);
        b.parentNode.insertBefore(a, b);
        marker.parentNode.insertBefore(b, marker);
        marker.parentNode.removeChild(marker);
        relabelAnswers();
    };

    window.callOnAnswersShuffledCallback = function () {
        answers().each(function (index) {
            send('changeAnswerPositionLetter', {answerLetter: letterOf(this), newPositionLetter: positionLetter(index)});
        });
        send('onAnswersShuffled', {});
    };

    window.callOnCorrectAnswerVisibilityChangedCallback = function (visible) {
        visible = visible === true || visible === 'true';
        $('body').toggleClass('correct-answer-visible', visible);
        send('onCorrectAnswerVisibilityChanged', {currentVisibility: visible});
    };

    window.removeAnswersHighlighting = function () {
        highlightingEnabled = false;
        answers().css('color', '').removeClass('answer-checked answer-correct answer-incorrect');
    };

    /* ---- helpers ---- */

    window.shuffleAnswers = function (order) {
        var i, shown;
        order = String(order || '');
        for (i = 0; i < order.length; i++) {
            shown = answers().get(i);
            if (shown && letterOf(shown) !== order.charAt(i)) {
                window.swapAnswers(order.charAt(i), letterOf(shown));
            }
        }
        window.callOnAnswersShuffledCallback();
    };

    window.fillExplanationAnswers = function () {
        var user = '', correct = [];
        answers().each(function () {
            var shown = $(this).find('.answer-letter').text().charAt(0);
            if (isChecked(this)) {
                user += shown;
            }
            if ($(this).attr('corrected') === 'true') {
                correct.push(shown);
            }
        });
        correct.sort();
        $('.explanation-answers .correct-answer').text(correct.join(''));
        $('.explanation-answers .user-answer').text(user);
    };

    window.showCorrectAnswers = function (correctColor, incorrectColor) {
        answers().each(function () {
            var right = $(this).attr('corrected') === 'true';
            $(this).toggleClass('answer-correct', right).toggleClass('answer-incorrect', !right);
            if (correctColor && incorrectColor) {
                $(this).css('color', right ? correctColor : incorrectColor);
            }
        });
        window.fillExplanationAnswers();
        $('.explanation').show();
        window.callOnCorrectAnswerVisibilityChangedCallback(true);
    };

    window.hideCorrectAnswers = function () {
        $('.explanation').hide();
        answers().css('color', '').removeClass('answer-correct answer-incorrect');
        window.callOnCorrectAnswerVisibilityChangedCallback(false);
    };

    window.disableAnswers = function () {
        $('.answer input').attr('disabled', true);
    };

    window.getCheckedAnswersLetters = function () {
        var letters = [];
        answers().each(function () {
            if (isChecked(this)) {
                letters.push(letterOf(this));
            }
        });
        return letters.sort().join('');
    };

    window.setFontSize = function (percent) {
        $('body').css('font-size', Number(percent) + '%');
    };

    /* ---- wiring ---- */

    $(function () {
        reportedChecked = {};
        $(document).on('click change', '.answer input', reportCheckedChanges);
        $(document).on('click', 'img', function (event) {
            event.preventDefault();
            send('onImageClicked', {imageSrc: imageSourceOf(this)});
        });
        $(document).on('click', '.exhibits-button', function (event) {
            event.preventDefault();
            send('onExhibitsButtonClicked', {});
        });
        $(document).on('click', '.case-study-button', function (event) {
            event.preventDefault();
            send('onCaseStudyButtonClicked', {});
        });
    });
}(window, window.jQuery));
